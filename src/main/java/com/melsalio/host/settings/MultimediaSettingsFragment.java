/*
 * Builds the multimedia settings screen. Two entries open MediaListActivity with the "type" extra
 * set to "audio" or "video". Two more start or stop wireless display through UiManager, and each
 * does nothing when UiManager has no instance. On every onStart the fragment asks UiManager, when
 * it exists, to disable MTP.
 */
package com.melsalio.host.settings;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.melsalio.host.R;
import com.melsalio.host.UiManager;

public class MultimediaSettingsFragment extends PreferenceFragment {
    private boolean openAudioList(Preference preference) {
        // Shares one list activity with openVideoList; only the "type" extra tells them apart.
        Intent intent = new Intent(getContext(), MediaListActivity.class);
        intent.putExtra("type", "audio");
        startActivity(intent);
        return true;
    }

    private boolean openVideoList(Preference preference) {
        Intent intent = new Intent(getContext(), MediaListActivity.class);
        intent.putExtra("type", "video");
        startActivity(intent);
        return true;
    }

    private boolean startMiracast(Preference preference) {
        UiManager uiManager = UiManager.getInstance();
        if (null != uiManager) {
            // startWfd is given the host activity; when getInstance returns null, the click still
            // counts as handled.
            uiManager.startWfd(getActivity());
        }
        return true;
    }

    private boolean stopMiracast(Preference preference) {
        UiManager uiManager = UiManager.getInstance();
        if (null != uiManager) {
            uiManager.stopWfd(getActivity());
        }
        return true;
    }

    @SuppressLint("ApplySharedPref")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.multimedia);

        findPreference("key_media_audios").setOnPreferenceClickListener(this::openAudioList);
        findPreference("key_media_videos").setOnPreferenceClickListener(this::openVideoList);

        // miracast
        findPreference("key_start_miracast").setOnPreferenceClickListener(this::startMiracast);
        findPreference("key_stop_miracast").setOnPreferenceClickListener(this::stopMiracast);
    }

    @Override
    public void onStart() {
        super.onStart();
        // This runs on each onStart, including returns from the media lists, so disableMtp may be
        // called many times.
        UiManager uiManager = UiManager.getInstance();
        if (null != uiManager) {
            uiManager.disableMtp();
        }
    }

}
