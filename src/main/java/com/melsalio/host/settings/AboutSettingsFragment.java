/*
 * Loads the about screen from XML and fills the version entry's summary with a fixed version
 * string. It also keeps a click counter, which onResume and the resetClickCount runnable set to
 * zero, and creates a main-looper handler in onCreate.
 */
package com.melsalio.host.settings;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.melsalio.host.R;

public class AboutSettingsFragment extends PreferenceFragment {
    private Handler handler;

    private int clickCount;

    private final Runnable resetClickCount = new Runnable() {
        @Override
        public void run() {
            clickCount = 0;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.about_settings);
        Context context = getContext();
        handler = new Handler(context.getMainLooper());

        // Version name
        Preference pref = findPreference("key_version");
        // The version summary is a literal here, so it changes only when this string is edited.
        pref.setSummary("1.1.3-release");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The count starts from zero on each return to this screen.
        clickCount = 0;
    }
}
