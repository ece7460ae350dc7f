/*
 * Shows the user's saved common words for the current speech language as a list, with a typed
 * filter that lists prefix matches first and then other substring matches. The inner adapter keeps
 * every loaded word in allWords and the filtered, displayed subset in words, and all positions
 * handed out by the list index into words. Loading runs a database query on a new thread and posts
 * the result back to the view's thread, while adds, deletes and usage counts change the in-memory
 * lists at once and write to the database in the background. Taps bump a word's usage count before
 * the outside listener runs, and long presses offer deletion unless disabled.
 */
package com.melsalio.host.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melsalio.host.R;
import com.melsalio.host.SettingsStore;
import com.melsalio.host.datamodel.HearBySeeDatabase;
import com.melsalio.host.datamodel.HotWord;
import com.melsalio.logger.Logger;
import com.melsalio.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class CommonWordsView extends ListView {

    private final Logger logger = LoggerFactory.getLogger("CommonWordsView");
    /**
     * Toggled only by show and hide, whose early returns make repeated calls no-ops; hide also
     * reloads the words, which clears any filter.
     */
    private volatile boolean shown;
    private final WordListAdapter adapter;
    private final int itemHeight;
    /**
     * When true the long press is left unconsumed, so no dialog opens.
     */
    private boolean disableDelete;
    /**
     * Kept here rather than handed to ListView, because ListView's own listener is
     * dispatchItemClick, which calls this one afterwards.
     */
    private OnItemClickListener itemClickListener;
    /**
     * In popup mode onMeasure keeps ListView's own measured height instead of sizing to the item
     * count.
     */
    private boolean popupMode;

    public CommonWordsView(Context context) {
        this(context, null);
    }

    public CommonWordsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonWordsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.itemHeight = this.getResources().getDimensionPixelSize(
                R.dimen.common_word_item_height);

        this.adapter = new WordListAdapter();
        super.setAdapter(this.adapter);

        /* 通知adapter重新加载常用词 */
        this.adapter.reload();

        // super is needed because this class overrides setOnItemClickListener to only store the
        // outside listener; calling the override here would lose the internal dispatch.
        super.setOnItemClickListener((parent, view, position, id) -> this.dispatchItemClick(parent, view, position, id));
        super.setOnItemLongClickListener((parent, view, position, id) -> this.showDeleteConfirm(parent, view, position, id));
    }

    /**
     * The usage count is recorded before the outside listener runs, so a listener that refilters
     * or reloads still counts the word that was tapped.
     */
    private void dispatchItemClick(AdapterView parent, View view, int position, long id) {

        /* 统计词语使用频率 */
        this.adapter.recordUse(position);

        /* 调用回调函数 */
        if (this.itemClickListener != null)
            this.itemClickListener.onItemClick(parent, view, position, id);
    }

    private boolean showDeleteConfirm(AdapterView parent, View view, int position, long id) {
        if (this.disableDelete) {
            return false;
        }

        /* 问一下用户是否真的要删除 */
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        builder.setTitle(R.string.delete_confirm);
        // The message is the word at this position in the filtered list, the same entry captured
        // below.
        builder.setMessage((String) this.adapter.getItem(position));
        builder.setCancelable(true);
        // The word is captured when the dialog opens, so a refilter or reload before OK is pressed
        // doesn't change which word is removed.
        HotWord word = this.adapter.words.get(position);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> this.removeWord(word, dialog, which))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                });

        AlertDialog dialog = builder.create();

        /* 设置好窗口之后就可以显示出来了 */
        dialog.show();

        /* 当长按事件被消化的时候要返回true */
        return true;
    }

    private void removeWord(HotWord word, DialogInterface dialog, int which) {
        this.adapter.deleteWord(word);
    }

    public void addWord(String word) {
        this.adapter.addWord(word);
    }

    public String getWord(int position) {
        return (String) this.adapter.getItem(position);
    }

    /**
     * Reloading on hide resets the filter to empty and fetches the words again for whatever
     * language is current then.
     */
    public void hide() {
        if (!this.shown)
            return;
        this.logger.info("Hide");

        this.shown = false;
        this.setVisibility(GONE);
        this.adapter.reload();
    }

    public boolean isShowing() {
        return this.shown;
    }

    /**
     * With an empty filter this refetches from the database; otherwise it only refilters the words
     * already loaded.
     */
    public void refresh() {
        this.adapter.refreshFilter();
    }

    public void show() {
        if (this.shown)
            return;
        this.logger.info("Show");

        this.shown = true;
        this.setVisibility(VISIBLE);
    }

    public void setFilter(String filter) {
        this.adapter.setFilter(filter);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        /* 非弹出模式下按条目数自己计算高度，最多显示5.5个条目 */
        if (!this.popupMode) {
            // Example: with itemHeight 40 and padding 8 above and below, 3 items give 8 + 120 + 8
            // = 136, while 10 items are capped at 5.5 rows, giving 8 + 220 + 8 = 236, so half a
            // row shows below the last full one.
            int itemCount = this.adapter.getCount();

            /* 没有条目时高度为0 */
            int totalHeight = itemCount == 0 ? 0 :
                    (int) (this.getPaddingTop() + Math.min(5.5f, itemCount) * this.itemHeight + this.getPaddingBottom());
            this.setMeasuredDimension(super.getMeasuredWidth(), totalHeight);
        }
    }

    public void setDisableDelete(boolean disableDelete) {
        this.disableDelete = disableDelete;
    }

    /**
     * Only stores the listener; the internal listener set in the constructor stays registered with
     * ListView.
     */
    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setPopupMode(boolean popupMode) {
        this.popupMode = popupMode;
    }

    /**
     * allWords and words hold the same HotWord objects, so a change made through one list, such as
     * a usage count, is seen through the other.
     */
    private class WordListAdapter extends BaseAdapter {
        private final ArrayList<HotWord> allWords, words;
        private String filter;

        private WordListAdapter() {
            this.allWords = new ArrayList<>();
            this.words = new ArrayList<>();
            this.reload();
        }

        private void runInBackground(Runnable runnable) {
            new Thread(runnable).start();
        }

        /**
         * filter must not be null, since String.startsWith and contains throw on null; callers
         * that may see a null filter set it to the empty string first. An empty filter matches
         * every word. Example: filter "ab" over "cab", "abc", "xabx" gives "abc", then "cab" and
         * "xabx"; the contains check keeps "abc" from being added twice.
         */
        private void applyFilter() {

            this.words.clear();

            /* 先放以过滤词开头的，再放包含过滤词的 */
            for (HotWord w : this.allWords) {
                if (w.word.startsWith(this.filter)) {
                    this.words.add(w);
                }
            }
            for (HotWord w : this.allWords) {
                if (w.word.contains(this.filter)) {
                    if (!this.words.contains(w)) {
                        this.words.add(w);
                    }
                }
            }
        }

        /**
         * Runs on the view's thread through post, replaces the whole loaded list and drops null
         * rows before refiltering.
         */
        private void updateWords(List<HotWord> list) {
            this.allWords.clear();

            for (HotWord word : list) {
                if (word != null) {
                    this.allWords.add(word);
                }
            }

            this.applyFilter();
            this.notifyDataSetChanged();
            requestLayout();
        }

        /**
         * Called on a background thread from reload; only the query runs there, and the lists are
         * touched after post moves the result back.
         */
        private void loadWords(String speechCountryCode) {
            List<HotWord> list = HearBySeeDatabase.getInstance().hotWordDao().getWordsByCountry(speechCountryCode);
            CommonWordsView.this.post(() -> {
                updateWords(list);
            });
        }

        public synchronized void addWord(final String word) {

            if (TextUtils.isEmpty(word))
                return;

            // The scan also finds the highest usage number, so a new word starts one above it:
            // numbers 3, 7 and 5 give the new word 8. The break only fires on a duplicate, when
            // nothing is added.
            long maxId = 0;
            boolean found = false;
            for (HotWord w : this.allWords) {
                if (w.number > maxId)
                    maxId = w.number;
                if (word.equals(w.word)) {
                    found = true;
                    break;
                }
            }
            if (!found) {

                // The language is resolved the same way as in reload: the text input language when
                // the default speech engine is used, otherwise DEFAULT_LANGUAGE.
                int speechCountry;
                if (SettingsStore.isSpeechEngineDefault(CommonWordsView.this.getContext())) {
                    speechCountry = SettingsStore.getTextInputLanguage(CommonWordsView.this.getContext());
                } else {
                    speechCountry = SettingsStore.DEFAULT_LANGUAGE;
                }
                String speechCountryCode = SettingsStore.getLanguageCode(CommonWordsView.this.getContext(), speechCountry);
                final HotWord hotWord = new HotWord();
                hotWord.number = maxId + 1;
                hotWord.word = word;
                hotWord.country = speechCountryCode;
                // The database insert runs in the background while the lists update at once, so
                // the row appears before it is stored; the stored row's id lets a later delete or
                // update find it.
                runInBackground(() -> hotWord.id = (int) HearBySeeDatabase.getInstance().hotWordDao().insert(hotWord));

                // New words go to the front of allWords, so they come first among equal matches
                // after filtering.
                this.allWords.add(0, hotWord);
                if (filter == null) {
                    filter = "";
                }
                this.applyFilter();
                this.notifyDataSetChanged();
                requestLayout();
            }
        }

        /**
         * The word with the same id is removed from allWords, which may have been reloaded since,
         * and the filter reapplied.
         */
        public synchronized void deleteWord(final HotWord hotWord) {

            // The database delete uses the object passed in, on its own thread, while the
            // in-memory removal happens now.
            runInBackground(() -> HearBySeeDatabase.getInstance().hotWordDao().delete(hotWord));
            for (HotWord w : this.allWords) {
                if (w.id == hotWord.id) {
                    // Breaking right after the remove keeps the for-each loop from touching its
                    // iterator again, which would throw ConcurrentModificationException.
                    this.allWords.remove(w);
                    break;
                }
            }

            if (filter == null) {
                filter = "";
            }
            this.applyFilter();

            this.notifyDataSetChanged();

            requestLayout();
        }

        @Override
        public synchronized int getCount() {
            return this.words.size();
        }

        @Override
        public synchronized Object getItem(int position) {
            return this.words.get(position).word;
        }

        @Override
        public synchronized long getItemId(int position) {
            // Ids are just positions in the filtered list, so they change whenever the filter or
            // the word list changes.
            return position;
        }

        @Override
        public synchronized View getView(int position, View view, ViewGroup parent) {
            // A recycled row is reused and only its text is replaced; a new row is inflated only
            // when none is given.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(CommonWordsView.this.getContext());
                view = inflater.inflate(R.layout.one_common_word, parent, false);
            }

            final TextView textView = view.findViewById(R.id.text);
            textView.setText(this.words.get(position).word);
            return view;
        }

        /**
         * pos indexes the filtered list. The count goes up on the shared object at once, and the
         * database update follows on a background thread.
         */
        public synchronized void recordUse(int pos) {

            final HotWord hotWord = words.get(pos);

            hotWord.number += 1;

            runInBackground(() -> HearBySeeDatabase.getInstance().hotWordDao().update(hotWord));
        }

        public synchronized void refreshFilter() {
            // An empty or null filter means a full reload, which also sets the filter back to the
            // empty string.
            if (TextUtils.isEmpty(this.filter)) {
                this.reload();
            } else {
                this.applyFilter();
                this.notifyDataSetChanged();
                requestLayout();
            }
        }

        public synchronized void reload() {
            // allWords is cleared before the background query finishes, so the list shows no rows
            // until loadWords posts the fresh result.
            this.allWords.clear();

            /* 从数据库中读出常用词列表 */
            int speechCountry;
            Context ctx = CommonWordsView.this.getContext();
            if (SettingsStore.isSpeechEngineDefault(ctx)) {
                speechCountry = SettingsStore.getTextInputLanguage(ctx);
            } else {
                speechCountry = SettingsStore.DEFAULT_LANGUAGE;
            }
            String speechCountryCode = SettingsStore.getLanguageCode(ctx, speechCountry);
            CommonWordsView.this.logger.info("reset: language = " + speechCountryCode);

            this.runInBackground(() -> loadWords(speechCountryCode));

            // The filter is reset here, so a reload always ends unfiltered, even if setFilter led
            // to it.
            this.filter = "";
            this.applyFilter();
            this.notifyDataSetChanged();
            requestLayout();
        }

        /**
         * A null or empty filter goes through refreshFilter into reload, which stores the empty
         * string in its place.
         */
        public synchronized void setFilter(String filter) {
            this.filter = filter;
            this.refreshFilter();
        }
    }
}
