/*
 * Shows every stored record of one day as messages in a TerminalScreenView, for the year, month
 * and day the history list passes as intent extras. The query runs on a new thread and its result
 * is appended on the UI thread. The view then scrolls to the last message while the activity is
 * resumed.
 */
package com.melsalio.host;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.melsalio.host.datamodel.HearBySeeDatabase;
import com.melsalio.host.datamodel.RecognizedRecord;
import com.melsalio.host.view.TerminalScreenView;

import java.util.List;

public class HistoryDetailActivity extends AppCompatActivity {

    private TerminalScreenView mListView;

    private boolean mAutoScroll;

    private void runInBackground(Runnable r) {
        new Thread(r).start();
    }

    /**
     * Runs on the UI thread through loadRecords, as do onPause and onResume, so mAutoScroll is
     * only touched there. Scrolling is skipped before onResume and after onPause; onResume scrolls
     * again.
     */
    private void showRecords(List<RecognizedRecord> records) {
        for (RecognizedRecord record : records) {
            mListView.addMessage(record.text, record.subText, record.incoming);
        }
        if (mAutoScroll) {
            int count = mListView.getAdapter().getCount();
            if (count > 0) {
                mListView.smoothScrollToPosition(count - 1);
            }
        }
    }

    private void loadRecords(int year, int month, int day) {
        List<RecognizedRecord> list = HearBySeeDatabase.getInstance().recognizedRecordDao().getRecordsByDay(year, month, day);
        runOnUiThread(() -> showRecords(list));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_detail);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        mListView = findViewById(R.id.list_view);

        Intent intent = getIntent();
        if (intent != null) {
            // -1 marks a missing extra. If any extra is missing, nothing is loaded and the title
            // is left as is. Otherwise the title gets the day appended without zero padding.
            int year = intent.getIntExtra("year", -1);
            int month = intent.getIntExtra("month", -1);
            int day = intent.getIntExtra("day", -1);

            if (year != -1 && month != -1 && day != -1) {
                setTitle(getTitle() + " " + year + "-" + month + "-" + day);
                runInBackground(() -> loadRecords(year, month, day));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so records arriving while paused are appended without
        // scrolling.
        mAutoScroll = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAutoScroll = true;
        int count = mListView.getAdapter().getCount();
        if (count > 0) {
            mListView.smoothScrollToPosition(count - 1);
        }
    }
}
