/*
 * Checks the history screens against a database seeded with five records over two years. Before
 * each test, keepRecords opens a fresh database, turns keeping on and adds the records from
 * another thread. Each test then reaches its screen through the main screen's menu (fromMenu) and
 * drives the list with made-up touch events (touch, tap). It reads the rows laid out on screen
 * (rows) and, where a test deletes, queries what the database still keeps (keptTexts). The dao
 * field is set in keepRecords and read by keptTexts, so the setup must run first.
 */
package com.melsalio.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melsalio.host.datamodel.HearBySeeDatabase;
import com.melsalio.host.datamodel.RecognizedRecord;
import com.melsalio.host.datamodel.RecognizedRecordDao;
import com.melsalio.host.settings.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * History (job 9): kept records browsed as years, months and days, a day's records, export,
 * swipe-delete, and turning keeping off.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * Taken from this test's fresh database, so keptTexts sees only the records added in
     * keepRecords.
     */
    private RecognizedRecordDao dao;

    @Before
    public void keepRecords() throws Exception {
        // HostApplication opens the database; a fresh one for each test.
        ReflectionHelpers.setStaticField(HearBySeeDatabase.class, "instance", null);
        // With the static instance cleared, getDatabase builds a new database, so no records carry
        // over from an earlier test.
        dao = HearBySeeDatabase.getDatabase(RuntimeEnvironment.getApplication()).recognizedRecordDao();
        // Committed, not applied, so keeping is already on in the stored preferences when the
        // keeper thread adds the records.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("key_keep_recognized_history_locally", true).commit();
        // UiManager keeps final results this way, from its worker threads.
        Thread keeper = new Thread(() -> {
            // One record in 2023 and four in 2024: one in January, one on February 3 and two on
            // February 10. That gives two year rows, two 2024 month rows and two February day
            // rows.
            RecognizedRecord.addRecord(at(2023, 12, 31, 20), true, "happy new year");
            RecognizedRecord.addRecord(at(2024, 1, 15, 9), true, "january");
            RecognizedRecord.addRecord(at(2024, 2, 3, 9), true, "february third");
            // Added before the 09:00 record of the same day. The detail screen and the export
            // still list "good morning" first, so both follow the time and not the order of
            // insertion.
            RecognizedRecord.addRecordWithSubText(at(2024, 2, 10, 11), true, "see you later", "Ann");
            RecognizedRecord.addRecord(at(2024, 2, 10, 9), true, "good morning");
        });
        // join waits until every record is written, so no screen opens on a half-filled table.
        keeper.start();
        keeper.join();
    }

    private static long at(int year, int month, int day, int hour) {
        // GregorianCalendar counts months from zero, hence month - 1. For example, at(2024, 2, 10,
        // 9) is 10 February 2024 at 09:00 local time, which the export header shows as 2024-02-10
        // 09-00-00.
        return new GregorianCalendar(year, month - 1, day, hour, 0).getTimeInMillis();
    }

    /** Opens a screen from the main screen's action-bar menu. */
    private static Activity fromMenu(int item, Class<? extends Activity> screen) throws Exception {
        Activity main = AppStart.launch();
        // The menu item is looked up in the decor view because the action bar belongs to the
        // window, not to the activity's content view.
        main.getWindow().getDecorView().findViewById(item).performClick();
        // Robolectric records the started intent but does not run it, so the screen is built by
        // hand from that intent.
        Activity opened = Robolectric.buildActivity(screen, shadowOf(main).getNextStartedActivity()).setup().get();
        AppStart.run(300);
        return opened;
    }

    private Activity openHistory() throws Exception {
        return fromMenu(R.id.menu_history, HistoryActivity.class);
    }

    private static List<String> rows(Activity activity) {
        // Only child views are read: rows laid out on screen, not every adapter item.
        ListView list = activity.findViewById(R.id.list_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.text1)).getText().toString());
        }
        return rows;
    }

    private static View row(Activity activity, String text) {
        // The text must be on a laid-out row. Otherwise indexOf gives -1 and no row view is found.
        return ((ListView) activity.findViewById(R.id.list_view)).getChildAt(rows(activity).indexOf(text));
    }

    /**
     * Coordinates are in the list's space: the row's horizontal middle shifted by dx, and its
     * vertical middle taken from its top. The event goes to the list, so the list's own click,
     * long-press and swipe handling sees it.
     */
    private static void touch(View list, View row, int action, float dx) {
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, row.getWidth() / 2f + dx,
                row.getTop() + row.getHeight() / 2f, 0));
    }

    /**
     * holdMillis separates a click from a long press: 0 opens the row, while the export test holds
     * for 1000 to bring up the export dialog.
     */
    private static void tap(Activity activity, String text, long holdMillis) {
        View list = activity.findViewById(R.id.list_view);
        View row = row(activity, text);
        touch(list, row, MotionEvent.ACTION_DOWN, 0);
        AppStart.run(holdMillis);
        touch(list, row, MotionEvent.ACTION_UP, 0);
        AppStart.run(300);
    }

    private List<String> keptTexts() throws Exception {
        List<String> texts = new ArrayList<>();
        // The queries run on a worker thread. Because of join, the list that thread fills can be
        // read safely afterwards.
        Thread reader = new Thread(() -> {
            // The seeded records cover only these two years, so this finds every record still
            // kept.
            for (int year : new int[]{2023, 2024}) {
                dao.getRecordsByYear(year).forEach(record -> texts.add(record.text));
            }
        });
        reader.start();
        reader.join();
        return texts;
    }

    @Test
    public void yearsMonthsDaysThenTheDaysRecordsInOrder() throws Exception {
        Activity history = openHistory();
        // Newest first at each level: years, then months, then days.
        assertEquals(Arrays.asList("2024", "2023"), rows(history));
        tap(history, "2024", 0);
        assertEquals(Arrays.asList("2024-02", "2024-01"), rows(history));
        tap(history, "2024-02", 0);
        assertEquals(Arrays.asList("2024-02-10", "2024-02-03"), rows(history));
        tap(history, "2024-02-10", 0);

        // Tapping a day starts the detail screen rather than listing deeper rows.
        Intent opened = shadowOf(history).getNextStartedActivity();
        Activity detail = Robolectric.buildActivity(HistoryDetailActivity.class, opened).setup().get();
        AppStart.run(500);
        // A record's sub text ("Ann") follows its own text as a separate item.
        assertEquals(Arrays.asList("good morning", "see you later", "Ann"), AppStart.texts(detail.findViewById(R.id.list_view)));
    }

    @Test
    public void exportOfAMonthWritesItsTextsToTheChosenDocument() throws Exception {
        Activity history = openHistory();
        tap(history, "2024", 0);
        tap(history, "2024-02", 1000);
        // Confirming the dialog starts the create-document request; the app writes nothing until a
        // document is chosen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.run(100);

        ShadowActivity.IntentForResult create = shadowOf(history).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        // The title drops the month's leading zero ("2024-2.txt"), although the row reads
        // "2024-02".
        assertEquals("2024-2.txt", create.intent.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(900, create.requestCode);
        // A file in the cache directory takes the place of the document the user would pick. Its
        // file URI comes back through receiveResult with request code 900, so the screen handles
        // it as the export target.
        File chosen = new File(RuntimeEnvironment.getApplication().getCacheDir(), "chosen.txt");
        shadowOf(history).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        AppStart.run(500);

        String written = new String(Files.readAllBytes(chosen.toPath()), "UTF-8");
        // Each record is written as a "# date time" line, its text, its sub text if any, then a
        // blank line, in time order. The January record is left out because only February was
        // exported.
        assertTrue(written, written.matches("(?s)# 2024-02-03 09-00-00\nfebruary third\n\n"
                + "# 2024-02-10 09-00-00\ngood morning\n\n# 2024-02-10 11-00-00\nsee you later\nAnn\n\n"));
        assertEquals(history.getString(R.string.export_done), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void swipeDeletingADayRemovesOnlyItsRecords() throws Exception {
        Activity history = openHistory();
        tap(history, "2024", 0);
        tap(history, "2024-02", 0);
        View list = history.findViewById(R.id.list_view);
        View row = row(history, "2024-02-03");
        touch(list, row, MotionEvent.ACTION_DOWN, 0);
        // A 100-pixel leftward move between down and up is the swipe that reveals the row's delete
        // icon.
        touch(list, row, MotionEvent.ACTION_MOVE, -100);
        touch(list, row, MotionEvent.ACTION_UP, -100);
        AppStart.run(300);
        row.findViewById(R.id.iv_delete).performClick();
        AppStart.run(500);

        assertEquals(Arrays.asList("2024-02-10"), rows(history));
        // Only February 3's record is gone. keptTexts collects texts year by year, and sub texts
        // are not part of record.text.
        assertEquals(Arrays.asList("happy new year", "january", "good morning", "see you later"), keptTexts());
    }

    private static void click(PreferenceFragment screen, String key) {
        ListView list = screen.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Compared by identity: the position whose adapter item is that very preference object
            // gets the click. A missing key clicks nothing.
            if (screen.findPreference(key) == list.getAdapter().getItem(i)) {
                list.performItemClick(null, i, i);
            }
        }
        AppStart.run(300);
    }

    @Test
    public void turningKeepingOffAsksThenClearsTheTable() throws Exception {
        Activity settings = fromMenu(R.id.menu_settings, SettingsActivity.class);
        // Clicking the advanced entry swaps the fragment in preference_root, so the fragment is
        // looked up again on the next line.
        click((PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.preference_root), "key_advance_pref");
        PreferenceFragment advanced = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.preference_root);
        // Keeping is on from keepRecords, so this click turns it off and brings up the
        // confirmation.
        click(advanced, "key_keep_recognized_history_locally");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.run(500);

        assertFalse(SettingsStore.isKeepRecognizedHistory(settings));
        // Confirming both clears the setting and empties the table, so no year holds a record.
        assertEquals(new ArrayList<String>(), keptTexts());
    }
}
