/*
 * Hosts the app's top-level settings. These cover language and speech-engine choice, summaries
 * mirrored from the saved list values, a link to the chosen engine's config activity, a
 * stop-service dialog, a guide reset, optional log sending, and a Google TTS switch that follows
 * whether the package is installed. A main-looper Handler made in onCreate drives a one-time
 * tap-target guide. It retries every 300 ms until the list has rows, and onPause clears any
 * pending retry. ConfigConstants flags decide whether the media and send-log entries stay on the
 * screen.
 */
package com.melsalio.host.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatEditText;

import com.melsalio.host.ConfigConstants;
import com.melsalio.host.HostApplication;
import com.melsalio.host.R;
import com.melsalio.host.RecognitionService;
import com.melsalio.host.SettingsStore;
import com.melsalio.host.util.LogSender;
import com.melsalio.host.view.ScreenDimOverlay;
import com.melsalio.logger.Logger;
import com.melsalio.logger.LoggerFactory;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;
import uk.co.samuelwall.materialtaptargetprompt.extras.focals.RectanglePromptFocal;

public class MainSettingsFragment extends PreferenceFragment {
    Logger logger = LoggerFactory.getLogger("SettingsFragment");

    private SharedPreferences prefs;
    private Handler handler;

    /**
     * Shows a ListPreference's entry label for the new value, or null if the value matches no
     * entry, and otherwise the raw string. It returns true so the value is saved.
     */
    private final Preference.OnPreferenceChangeListener changeListener = (preference, value) -> {
        String stringValue = value.toString();
        CharSequence summary = stringValue;
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(stringValue);
            summary = index >= 0 ? listPreference.getEntries()[index] : null;
        }
        preference.setSummary(summary);
        return true;
    };

    private void bindSummary(final Preference preference) {
        preference.setOnPreferenceChangeListener(changeListener);

        // Fills the summary once at bind time from the stored string; a missing key passes "".
        String value = prefs.getString(preference.getKey(), "");
        changeListener.onPreferenceChange(preference, value);
    }

    /**
     * Stops RecognitionService and finishes every activity in the task on the calling thread. A
     * separate thread sleeps one second and then kills this process, or kills it at once if
     * interrupted.
     */
    private void stopServiceAndExit(DialogInterface dialog, int which) {
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }.start();

        Intent intent = new Intent(getContext(), RecognitionService.class);
        getActivity().stopService(intent);
        getActivity().finishAffinity();
    }

    private void sendLogText(AppCompatEditText editText) {
        // A null Editable is sent as an empty string.
        String text = editText.getText() == null ? "" : editText.getText().toString();
        LogSender.send(getContext(), text);
    }

    private void onSendLogConfirmed(AppCompatEditText editText, DialogInterface dialog, int which) {
        // The send runs on the shared app executor rather than on the thread that delivers the
        // dialog click.
        HostApplication.getExecutor().execute(() -> sendLogText(editText));
    }

    private boolean showStopServiceDialog(Preference preference) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.pref_stop_service);
        builder.setMessage(R.string.pref_stop_service_summary);
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
        });
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            stopServiceAndExit(dialog, which);
        });
        builder.create().show();
        return true;
    }

    private boolean openSpeechEngineConfig(Preference preference) {
        // An unset value counts as "1". Values other than "1" or "2" open nothing but still handle
        // the click.
        String speechEngine = prefs.getString("key_speech_engine", "1");
        Intent intent;
        if ("1".equals(speechEngine)) {
            intent = new Intent(getContext(), AzureActivity.class);
        } else if ("2".equals(speechEngine)) {
            intent = new Intent(getContext(), IflytekActivity.class);
        } else {
            return true;
        }
        startActivity(intent);
        return true;
    }

    private boolean showGuideAgain(Preference preference) {
        SettingsStore.resetUserGuides(getContext());

        // Guide state is reset in SettingsStore first, then the host activity closes.
        getActivity().finish();
        return true;
    }

    private boolean showSendLogDialog(Preference preference) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.send_app_log);
        FrameLayout layout = new FrameLayout(getContext());
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        int margin = getResources().getDimensionPixelSize(R.dimen.dialog_edit_text_margin);
        params.setMargins(margin, margin, margin, margin);
        AppCompatEditText editText = new AppCompatEditText(getContext());
        // A multi-line text field that shows between one and six lines.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editText.setMaxLines(6);
        editText.setMinLines(1);
        editText.setHint(R.string.send_app_log_input_hint);

        layout.addView(editText, params);

        builder.setView(layout);
        // The lambda keeps hold of editText, so OK sends whatever text it has at that moment.
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> onSendLogConfirmed(editText, dialog, which));
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
        });
        builder.create().show();
        return true;
    }

    private void onGuideStateChanged(MaterialTapTargetPrompt prompt, int state) {
        // Only the dismissed and finished states mark the connect-accessory guide as done. Other
        // states leave it to show again.
        if (MaterialTapTargetPrompt.STATE_DISMISSED == state || MaterialTapTargetPrompt.STATE_FINISHED == state) {
            SettingsStore.setUserGuideConnectAccessoryDone(getContext());
        }
    }

    private void showConnectGuide() {
        // Nothing happens once SettingsStore reports the guide as shown, which also stops the
        // retry chain.
        if (!SettingsStore.isUserGuideConnectAccessoryShown(getContext())) {
            View view = getView();
            if (view == null) {
                return;
            }
            ListView listView = view.findViewById(android.R.id.list);

            if (null != listView && listView.getChildCount() > 0) {
                // The prompt targets the visible list row at index 1, under a dimmed screen, with
                // a rectangular focal.
                new MaterialTapTargetPrompt.Builder(getActivity())
                        .setTarget(listView.getChildAt(1))
                        .setPrimaryText(getResources().getString(R.string.user_guide_connect_accessory))
                        .setPrimaryTextSize(getResources().getDimension(R.dimen.user_guide_text_size))
                        .setPromptFocal(new RectanglePromptFocal())
                        .setPromptBackground(new ScreenDimOverlay())
                        .setAutoDismiss(false)
                        .setAutoFinish(true)
                        .setBackButtonDismissEnabled(true)
                        .setPromptStateChangeListener(this::onGuideStateChanged)
                        .show();
            } else {
                // list not laid out yet, retry later
                handler.postDelayed(this::showConnectGuide, 300);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bound to the main looper, so the delayed guide attempts run on the UI thread.
        handler = new Handler(getContext().getMainLooper());

        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        addPreferencesFromResource(R.xml.settings);
        // Defaults are written only once, before the summaries below read prefs.
        PreferenceManager.setDefaultValues(getActivity(), R.xml.settings, false);

        bindSummary(findPreference("key_display_language"));

        findPreference("key_pref_kill_service").setOnPreferenceClickListener(this::showStopServiceDialog);

        bindSummary(findPreference("key_speech_engine"));
        findPreference("key_speech_engine_config").setOnPreferenceClickListener(this::openSpeechEngineConfig);

        // Media settings stay only when MEDIA_SETTINGS_ENABLED is true; otherwise the entry is removed.
        if (!ConfigConstants.MEDIA_SETTINGS_ENABLED) {
            // remove media settings
            Preference mediaPref = findPreference("key_media_pref");
            // removePreference drops the media entry from the screen for this instance only.
            getPreferenceScreen().removePreference(mediaPref);
        }

        findPreference("key_show_guide").setOnPreferenceClickListener(this::showGuideAgain);
        if (ConfigConstants.SEND_APP_LOG_ENABLED) {
            findPreference("key_send_app_log").setOnPreferenceClickListener(this::showSendLogDialog);
        } else {
            PreferenceCategory miscCategory = (PreferenceCategory) findPreference("key_misc_pref");
            miscCategory.removePreference(findPreference("key_send_app_log"));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears every pending guide retry so showConnectGuide does not run while the screen is
        // hidden.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        Preference pref = findPreference("key_connect_accessory");
        if (null != pref) {
            int accessoryType = SettingsStore.getAccessoryType(getContext());
            // Type 0 clears the summary. Otherwise the last serial is shown, then the device name,
            // then the type's label at index accessoryType - 1. For example, type 2 with no serial
            // and no name shows element 1 of pref_accessory_types.
            if (accessoryType != 0) {
                String sn = SettingsStore.getLastDeviceSn(getContext());
                if (TextUtils.isEmpty(sn)) {
                    sn = SettingsStore.getLastDeviceName(getContext());
                }
                pref.setSummary(TextUtils.isEmpty(sn) ? getResources().getStringArray(R.array.pref_accessory_types)[accessoryType - 1] : sn);
            } else {
                pref.setSummary("");
            }
        }

        // The first guide attempt waits 300 ms so the list has time to lay out its rows.
        handler.postDelayed(this::showConnectGuide, 300);

        boolean googleTtsAvailable = false;
        PackageManager pm = getContext().getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo("com.google.android.tts", 0);
            if (pi != null) {
                googleTtsAvailable = true;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        // The key must exist on this screen, or the calls below throw a NullPointerException.
        SwitchPreference useGoogleTtsPref = (SwitchPreference) findPreference("key_use_google_tts");
        if (googleTtsAvailable) {
            useGoogleTtsPref.setEnabled(true);
            useGoogleTtsPref.setSummary(null);
        } else {
            useGoogleTtsPref.setEnabled(false);
            useGoogleTtsPref.setSummary(R.string.pref_google_tts_not_installed_summary);
        }
        // The checked state follows SettingsStore even when the switch is disabled because the
        // package is missing.
        useGoogleTtsPref.setChecked(SettingsStore.isUseGoogleTts(getContext()));
    }
}
