/*
 * Browses stored recognition records as a drill-down list of years, months and days, opens a day
 * in HistoryDetailActivity, and deletes or exports a whole year, month or day. The inner adapter
 * owns the current level and the chosen year and month. It runs each database query on a new
 * thread and posts the result back with runOnUiThread. Back and Up step one level higher through
 * goBack and close the screen at the top level. Export takes two steps: a long click stores the
 * chosen period in the activity fields and asks for a target document, then onActivityResult
 * writes that period's records into it on a worker thread.
 */
package com.melsalio.host;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.melsalio.host.datamodel.HearBySeeDatabase;
import com.melsalio.host.datamodel.RecognizedRecord;
import com.melsalio.host.datamodel.RecognizedRecordDao;
import com.melsalio.host.view.SideslipListView;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HistoryActivity extends AppCompatActivity {

    // 历史列表
    private SideslipListView mListView;
    private HistoryAdapter mAdapter;

    // 导出记录
    private volatile boolean mResumed;
    /**
     * -1 marks a part of the export period as unset. onItemLongClick fills these fields and
     * writeFile reads them later on a worker thread, choosing its query from how many are set.
     */
    private int mYearToExport = -1;
    private int mMonthToExport = -1;
    private int mDayToExport = -1;

    /**
     * Runs on the worker thread started by onActivityResult. It opens the document the user picked
     * in read-write mode and writes the stored period's records as plain text. A null descriptor
     * skips everything, including the toast.
     */
    private void writeFile(Intent intent) {
        try (ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(
                intent.getData(), "rw")) {
            if (parcelFileDescriptor != null) {
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(parcelFileDescriptor.getFileDescriptor())));
                List<RecognizedRecord> list = null;
                RecognizedRecordDao dao = HearBySeeDatabase.getInstance().recognizedRecordDao();

                // The most specific period that is set wins: year, month and day select one day,
                // year and month select a month, and year alone selects a whole year. With no year
                // the list stays null and nothing is written before the writer is closed.
                if (mYearToExport != -1) {
                    if (mMonthToExport != -1) {
                        if (mDayToExport != -1) {
                            list = dao.getRecordsByDay(mYearToExport, mMonthToExport, mDayToExport);
                        } else {
                            list = dao.getRecordsByMonth(mYearToExport, mMonthToExport);
                        }
                    } else {
                        list = dao.getRecordsByYear(mYearToExport);
                    }
                }
                if (list != null) {
                    // The kk pattern prints hours 1 to 24, so a record just after midnight shows
                    // hour 24. The time parts are joined by dashes rather than colons.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk-mm-ss", Locale.getDefault());
                    for (RecognizedRecord record : list) {
                        String timestamp = sdf.format(new Date(record.datetime));

                        // Each record becomes a block: a "# " timestamp line, then the text, then
                        // the subText line only when it is non-empty, then a blank line that
                        // separates it from the next block.
                        writer.write("# " + timestamp);
                        writer.newLine();
                        writer.write(record.text);

                        String subText = record.subText;
                        if (!TextUtils.isEmpty(subText)) {
                            writer.newLine();
                            writer.write(subText);
                        }
                        writer.newLine();
                        writer.newLine();
                    }
                }
                // Closing the writer flushes the buffered text before try-with-resources closes
                // the descriptor.
                writer.close();

                // This runs on a worker thread, so the toast is shown from the UI thread.
                if (mResumed) {
                    runOnUiThread(() -> Toast.makeText(this, R.string.export_done, Toast.LENGTH_LONG).show());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 900 is the request code createExportDocument passes to startActivityForResult. The file
        // and database work is moved off the UI thread.
        if (900 == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                if (data != null && data.getData() != null) {
                    new Thread(() -> writeFile(data)).start();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back handling completely: the adapter either shows the level above
        // or finishes the activity.
        mAdapter.goBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        mListView = findViewById(R.id.list_view);
        // The adapter also serves as the click and long-click listener. Its constructor starts
        // loading the top level in the background.
        mAdapter = new HistoryAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mAdapter);
        mListView.setOnItemLongClickListener(mAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves like Back. super is still called afterwards and its return value is
            // passed through.
            mAdapter.goBack();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // mResumed is volatile because it is written here and in onResume on the UI thread but
        // read by writeFile on a worker thread. That thread shows the export toast only while the
        // screen is in front.
        mResumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
    }

    // 0 按年显示，1 按月显示，2 按日显示
    private class HistoryAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,
            AdapterView.OnItemLongClickListener, View.OnClickListener {
        int level;
        /**
         * year and month hold the selection made while drilling down, with -1 meaning none chosen
         * yet. They and level are changed both on the UI thread and inside queryItems on worker
         * threads.
         */
        int year = -1, month = -1, day = -1;
        List<RecognizedRecord> items = new ArrayList<>();

        HistoryAdapter() {
            this(0);
        }

        /**
         * Field initialisers run before this body, so year is still -1 here and any positive level
         * falls back to 0. Negative levels also become 0, so the adapter always starts at the year
         * list.
         */
        HistoryAdapter(int level) {
            if (year == -1 && level > 0) {
                this.level = 0;
            } else if (month == -1 && level > 1) {
                this.level = 1;
            } else if (day == -1 && level > 2) {
                this.level = 2;
            } else if (level < 0) {
                this.level = 0;
            } else if (level > 2) {
                this.level = 2;
            } else {
                this.level = level;
            }
            runInBackground(this::loadItems); // 初始化数据
        }

        // 查询当前级别的列表，结果为空或只有一项时调整级别
        private List<RecognizedRecord> queryItems(boolean totally) {
            // With totally false the method drills down past levels that have a single entry; with
            // totally true it climbs past levels with one or no entries. It updates level, year
            // and month as it goes and recurses until settled. Example, one year holding one
            // month: from level 0 with false, years has one entry so level 1 and year are set;
            // months has one entry so level 2 and month are set; that month's days are returned.
            List<RecognizedRecord> result;
            RecognizedRecordDao dao = HearBySeeDatabase.getInstance().recognizedRecordDao();

            if (level == 2) {
                result = dao.getDays(year, month);
                // An empty day list climbs to months with totally true, so the climb never drills
                // back down.
                if (result.size() == 0) {
                    level = 1;
                    return queryItems(true);
                }
            } else if (level == 1) {
                result = dao.getMonths(year);
                if (result.size() == 0) {
                    level = 0;
                    return queryItems(true);
                }
                // With totally true, a one-entry month list is skipped upward to the year list, so
                // Back from such a month's days lands on years.
                if (result.size() == 1) {
                    if (!totally) {
                        level = 2;
                        month = result.get(0).month;
                    } else {
                        level = 0;
                    }
                    return queryItems(totally);
                }
            } else if (level == 0) {
                result = dao.getYears();
                if (!totally && result.size() == 1) {
                    level = 1;
                    year = result.get(0).year;
                    return queryItems(totally);
                }
            } else {
                // Reached only if level leaves 0..2; callers then get null.
                result = null;
            }

            return result;
        }

        private void runInBackground(Runnable r) {
            new Thread(r).start();
        }

        /**
         * Used only for the first load; a null result leaves the empty list in place.
         */
        private void loadItems() {
            List<RecognizedRecord> list = queryItems(false);
            if (list != null) {
                runOnUiThread(() -> showItems(list));
            }
        }

        private void showItems(List<RecognizedRecord> list) {
            items.clear();
            items.addAll(list);
            notifyDataSetChanged();
        }

        private void replaceDeletedItems(List<RecognizedRecord> list) {
            items.clear();
            if (list != null) {
                items.addAll(list);
            }
            notifyDataSetChanged();
        }

        /**
         * loadedLevel is the level before goBack lowered it. queryItems with totally true only
         * keeps or lowers level, so the finish branch runs only if level was raised again in the
         * meantime.
         */
        private void applyBackResult(int loadedLevel, List<RecognizedRecord> list) {
            if (loadedLevel == level) {
                HistoryActivity.this.finish();
            } else {
                items.clear();
                if (list != null) {
                    items.addAll(list);
                }
                notifyDataSetChanged();
            }
        }

        private void showMonthItems(List<RecognizedRecord> list) {
            items.clear();
            if (list != null) {
                items.addAll(list);
            }
            notifyDataSetChanged();
        }

        private void showDayItems(List<RecognizedRecord> list) {
            items.clear();
            if (list != null) {
                items.addAll(list);
            }
            notifyDataSetChanged();
        }

        private void reloadLevel(int oldLevel) {
            List<RecognizedRecord> list = queryItems(true);
            runOnUiThread(() -> applyBackResult(oldLevel, list));
        }

        /**
         * Deletes every record in the row's whole period, chosen by the current level, inside one
         * transaction. It then re-queries with totally false, which may change level when the
         * deletion emptied or thinned the parent list. The local items list shadows the adapter
         * field, so the shown list changes only when replaceDeletedItems runs on the UI thread.
         */
        private void deleteRecord(RecognizedRecord record) {
            HearBySeeDatabase db = HearBySeeDatabase.getInstance();
            final RecognizedRecordDao dao = db.recognizedRecordDao();

            List<RecognizedRecord> items;
            if (level == 2) {
                items = dao.getRecordsByDay(record.year, record.month, record.day);
            } else if (level == 1) {
                items = dao.getRecordsByMonth(record.year, record.month);
            } else if (level == 0) {
                items = dao.getRecordsByYear(record.year);
            } else {
                items = null;
            }
            if (items != null) {
                HearBySeeDatabase.getInstance().runInTransaction(() -> {
                    for (RecognizedRecord toDelete : items) {
                        dao.delete(toDelete);
                    }
                });
            }

            List<RecognizedRecord> list = queryItems(false);
            runOnUiThread(() -> replaceDeletedItems(list));
        }

        /**
         * Unlike loadItems, these post the result without a null check. queryItems may still move
         * the level; for example, a year with a single month jumps straight to its days.
         */
        private void loadMonthItems() {
            List<RecognizedRecord> list = queryItems(false);
            runOnUiThread(() -> showMonthItems(list));
        }

        private void loadDayItems() {
            List<RecognizedRecord> list = queryItems(false);
            runOnUiThread(() -> showDayItems(list));
        }

        /**
         * ACTION_CREATE_DOCUMENT lets the user choose where to save a text file, with name
         * suggested as the title. The resulting URI comes back to onActivityResult under request
         * code 900.
         */
        private void createExportDocument(String name, DialogInterface dialog, int whichButton) {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);

            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TITLE, name);

            HistoryActivity.this.startActivityForResult(intent, 900);
        }

        void goBack() {
            if (level > 0 && level <= 2) {
                // The post-decrement keeps the level being left in oldLevel for applyBackResult.
                // level is lowered on the UI thread before the background reload reads it.
                final int oldLevel = level--; // 退级
                runInBackground(() -> reloadLevel(oldLevel)); // 装载上级
            } else { // 最顶级
                HistoryActivity.this.finish();
            }
        }

        /**
         * Each row's datetime is shown only to the precision of the current level, for example
         * just the year on the year list.
         */
        String formatDate(long datetime) {
            String pattern = "";
            if (level == 2) {
                pattern = "yyyy-MM-dd";
            } else if (level == 1) {
                pattern = "yyyy-MM";
            } else if (level == 0) {
                pattern = "yyyy";
            }
            return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(datetime));
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            View itemView;

            if (convertView == null) {
                itemView = LayoutInflater.from(HistoryActivity.this).inflate(R.layout.item_history, viewGroup, false);
            } else {
                itemView = convertView;
            }

            TextView textView = itemView.findViewById(R.id.text1);
            ImageView iconDelete = itemView.findViewById(R.id.iv_delete);

            RecognizedRecord item = items.get(i);
            textView.setText(formatDate(item.datetime));
            // The tag records the row position and onClick reads it back to find the record. It is
            // set on every bind, so a reused convert view gets the position of its new row.
            iconDelete.setOnClickListener(this);
            iconDelete.setTag(i);

            return itemView;
        }

        @Override
        public void onClick(View view) {
            // The position indexes items as they stood when the row was drawn.
            int index = (Integer) view.getTag();
            RecognizedRecord item = items.get(index);
            runInBackground(() -> deleteRecord(item));
            mListView.close();
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Taps are ignored when the gesture slid a row.
            if (!mListView.isItemClickAllowed()) return;
            mListView.close();

            Runnable loadItems = null;
            if (level == 0) {
                // level is raised here on the UI thread before the background load starts, so
                // queryItems reads the new level and the chosen year or month.
                year = items.get(i).year;
                loadItems = this::loadMonthItems;
                level = 1;
            } else if (level == 1) {
                month = items.get(i).month;
                loadItems = this::loadDayItems;
                level = 2;
            } else if (level == 2) {
                RecognizedRecord item = items.get(i);

                // At day level the tap opens the detail screen, which reads these three extras and
                // lists that day's records.
                Intent intent = new Intent(HistoryActivity.this, HistoryDetailActivity.class);
                intent.putExtra("year", item.year);
                intent.putExtra("month", item.month);
                intent.putExtra("day", item.day);

                HistoryActivity.this.startActivity(intent);
            }

            if (loadItems != null) {
                runInBackground(loadItems);
            }
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Returns false, leaving the long click unconsumed, when the gesture slid a row; the
            // true at the end consumes it.
            if (!mListView.isItemClickAllowed()) return false;
            mListView.close();

            RecognizedRecord item = items.get(i);

            String exportedName = null;

            // The file name follows the level without zero padding, so month 3 of year Y gives
            // "Y-3.txt". Parts finer than the level are set to -1 so that writeFile picks the
            // matching query.
            if (level == 0) {
                exportedName = item.year + ".txt";
                mYearToExport = item.year;
                mMonthToExport = -1;
                mDayToExport = -1;
            } else if (level == 1) {
                exportedName = item.year + "-" + item.month + ".txt";
                mYearToExport = item.year;
                mMonthToExport = item.month;
                mDayToExport = -1;
            } else if (level == 2) {
                exportedName = item.year + "-" + item.month + "-" + item.day + ".txt";
                mYearToExport = item.year;
                mMonthToExport = item.month;
                mDayToExport = item.day;
            } else {
                mYearToExport = -1;
                mMonthToExport = -1;
                mDayToExport = -1;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(HistoryActivity.this);
            builder.setTitle(R.string.export_record);
            builder.setMessage(exportedName);
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {

            });
            String finalExportedName = exportedName;
            // OK starts the document picker. The export fields set above must stay unchanged until
            // onActivityResult runs writeFile.
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> createExportDocument(finalExportedName, dialog, which));
            builder.create().show();

            return true;
        }
    }
}
