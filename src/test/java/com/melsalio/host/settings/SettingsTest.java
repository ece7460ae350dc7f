/*
 * Each test starts from the launched main activity with settings opened from its menu. next()
 * builds whichever activity the app recorded as started, so every next() call consumes one start
 * and must follow an action that started one. tap finds a preference's row in the list on the
 * shown screen and clicks it, and choose then picks a value in the dialog that opens.
 * AppStart.run(100) follows each step so the app's posted work runs before the next check.
 */
package com.melsalio.host.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.melsalio.host.AppStart;
import com.melsalio.host.MainActivity;
import com.melsalio.host.R;
import com.melsalio.host.RecognitionService;
import com.melsalio.host.SettingsStore;
import com.melsalio.logserver.LogServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;
import java.util.Locale;

/**
 * Settings, from the main screen's menu: each screen opens, the Azure screen's speakers follow
 * the text-translation language, the display language restarts the main screen in it, and "stop
 * service and exit" stops the recognition service.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The main activity's application records the activities and services started, which next()
     * and the service test read.
     */
    private Activity main;
    private Activity settings;

    @Before
    public void openSettings() throws Exception {
        main = AppStart.launch();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        settings = next();
    }

    /** Opens the activity the app started last, resumed. */
    private Activity next() throws ClassNotFoundException {
        // Takes one recorded start intent off the application's list; if nothing was started it is
        // null and the next line throws.
        Intent intent = shadowOf(main.getApplication()).getNextStartedActivity();
        // asSubclass fails if the started class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives create, start and resume, so the activity's screen is built before it is
        // returned.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        AppStart.run(100);
        return activity;
    }

    private static PreferenceFragment shown(Activity activity) {
        // The cast fails if the fragment under preference_root is not a PreferenceFragment.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.preference_root);
    }

    /** Taps the preference's row in the screen's list. */
    private static void tap(Activity activity, String key) {
        PreferenceFragment fragment = shown(activity);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Compared by identity with the preference the fragment holds, so only a preference on
            // the screen shown now matches; a key on another screen ends in the AssertionError.
            if (adapter.getItem(i) == fragment.findPreference(key)) {
                list.performItemClick(null, i, adapter.getItemId(i));
                AppStart.run(100);
                return;
            }
        }
        throw new AssertionError(key + " not shown");
    }

    /** Taps a list preference and picks the entry with the given value in its dialog. */
    private static void choose(Activity activity, String key, String value) {
        tap(activity, key);
        // The index is the position of the value in the entry values; a value not listed gives -1.
        int index = ((ListPreference) shown(activity).findPreference(key)).findIndexOfValue(value);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        AppStart.run(100);
    }

    @Test
    public void eachScreenOpensFromSettings() throws Exception {
        assertTrue(shown(settings) instanceof MainSettingsFragment);
        // The config row opens a screen that depends on the chosen engine: AzureSettingsFragment
        // before any choice, IflytekSettingsFragment after value "2".
        tap(settings, "key_speech_engine_config");
        assertTrue(shown(next()) instanceof AzureSettingsFragment);
        choose(settings, "key_speech_engine", "2");
        tap(settings, "key_speech_engine_config");
        assertTrue(shown(next()) instanceof IflytekSettingsFragment);
        tap(settings, "key_connect_accessory");
        assertTrue(next() instanceof DeviceListActivity);

        // Each pair is a key and the simple class name of the fragment that replaces the main
        // screen in the same activity.
        String[][] screens = {{"key_google_tts_pref", "GoogleTtsSettingsFragment"},
                {"key_media_pref", "MultimediaSettingsFragment"}, {"key_about_pref", "AboutSettingsFragment"},
                {"key_advance_pref", "AdvanceSettingsFragment"}};
        // The display region is offered for the glasses.
        SettingsStore.setAccessoryType(settings, 1);
        for (String[] screen : screens) {
            tap(settings, screen[0]);
            assertEquals(screen[1], shown(settings).getClass().getSimpleName());
            // The advanced screen is left open: the volume summary check and the display-region
            // tap below find their preferences on it.
            if (!screen[0].equals("key_advance_pref")) {
                // Back (Robolectric's onBackPressed only finishes the activity).
                assertTrue(settings.getFragmentManager().popBackStackImmediate());
                assertTrue(shown(settings) instanceof MainSettingsFragment);
            }
        }
        // The TTS volume, enabled without Google TTS, has no "not supported" summary.
        assertEquals(null, shown(settings).findPreference("key_tts_volume").getSummary());
        tap(settings, "key_display_region");
        assertTrue(next() instanceof DisplayRegionActivity);
        // Back to the main screen for the log and guide rows.
        settings.getFragmentManager().popBackStackImmediate();

        // The second argument is the body size limit: 1 << 20 = 1,048,576 bytes, well above one
        // message.
        LogServer server = new LogServer(0, 1 << 20);
        // The send-log action posts to this URL.
        PreferenceManager.getDefaultSharedPreferences(settings).edit().putString("key_log_server", server.getUrl()).commit();
        tap(settings, "key_send_app_log");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getWindow().getDecorView().findFocus()).setText("captions stop");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Polls up to 50 rounds of 100 ms, 5 s in all; the server is stopped before the check, and
        // no log at all makes get(0) throw.
        for (int i = 0; i < 50 && server.getLogs().isEmpty(); i++) {
            AppStart.run(100);
        }
        server.stop();
        assertEquals("captions stop", server.getLogs().get(0).get("message").getAsString());

        tap(settings, "key_show_guide");
        assertTrue(settings.isFinishing());
        // Showing the guide finishes settings and clears the stored flag for the connect-accessory
        // guide.
        assertTrue(!SettingsStore.isUserGuideConnectAccessoryShown(settings));
    }

    @Test
    public void recreatedSettingsKeepTheirScreenAndReleaseGoogleTts() throws Exception {
        // Builds its own SettingsActivity, apart from the one opened in openSettings.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        controller.recreate();
        Activity recreated = controller.get();
        // After recreation exactly one main screen fragment must exist, not a new one on top of
        // the restored one.
        long screens = recreated.getFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MainSettingsFragment).count();
        assertEquals(1, screens);

        // Installing a package under this name makes Google TTS count as present for the screen
        // opened next.
        PackageInfo google = new PackageInfo();
        google.packageName = "com.google.android.tts";
        shadowOf(recreated.getPackageManager()).installPackage(google);
        tap(recreated, "key_google_tts_pref");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Pausing alone, without destroying, must shut down the engine the screen created.
        controller.pause();
        assertTrue(shadowOf(tts).isShutdown());
    }

    @Test
    public void textTranslationLanguageListsItsSpeakers() throws Exception {
        tap(settings, "key_speech_engine_config");
        Activity azure = next();
        choose(azure, "key_text_translation_language", "6");
        ListPreference speakers = (ListPreference) shown(azure).findPreference("key_azure_tts_speaker");
        assertEquals(Arrays.asList("fr-FR-Julie-Apollo", "fr-FR-HortenseRUS", "fr-FR-Paul-Apollo"),
                Arrays.asList(speakers.getEntryValues()));
        // Choosing the language also stores the first of its speakers and sets the recognition
        // language to the same value, 6.
        assertEquals("fr-FR-Julie-Apollo", SettingsStore.getAzureTtsSpeaker(azure));
        assertEquals(6, SettingsStore.getSpeechRecognitionLanguage(azure));
    }

    @Test
    public void displayLanguageRestartsMainScreenInIt() throws Exception {
        choose(settings, "key_display_language", "fr-FR");
        // Picking a display language finishes settings and starts a new activity in that locale.
        assertTrue(settings.isFinishing());
        Activity restarted = next();
        assertEquals(Locale.FRANCE, restarted.getResources().getConfiguration().getLocales().get(0));

        // Back on the main screen, it restarts through the launcher in the new language.
        restarted.finish();
        // Resuming the old main screen again makes it notice the new language, finish and start
        // over.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        assertTrue(main.isFinishing());
        // Two starts are consumed here: the splash activity and then the new main activity.
        Activity splash = next();
        Activity newMain = next();
        assertTrue(splash.isFinishing());
        assertTrue(newMain instanceof MainActivity);
        assertEquals(Locale.FRANCE, newMain.getResources().getConfiguration().getLocales().get(0));
    }

    @Test
    public void stopServiceAndExitStopsRecognitionService() throws Exception {
        // Launching the main screen started RecognitionService; this consumes that start.
        Intent started = shadowOf(main.getApplication()).getNextStartedService();
        assertEquals(RecognitionService.class.getName(), started.getComponent().getClassName());
        tap(settings, "key_pref_kill_service");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.run(100);
        Intent stopped = shadowOf(main.getApplication()).getNextStoppedService();
        assertEquals(RecognitionService.class.getName(), stopped.getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }
}
