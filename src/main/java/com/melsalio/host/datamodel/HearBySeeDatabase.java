/*
 * Holds one process-wide Room database with a hot-word table and a recognized-record table, and
 * seeds the hot-word table the first time the database file is created. getDatabase builds the
 * instance once from the application context and registers a creation callback; getInstance only
 * returns that static field, so it yields null until getDatabase has run. On creation the callback
 * starts a background thread that, inside one transaction, runs loadCommonWords and
 * insertWordsFromArray to write each locale's word list through HotWordDao.
 */
package com.melsalio.host.datamodel;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.melsalio.host.R;
import com.melsalio.logger.Logger;
import com.melsalio.logger.LoggerFactory;

public abstract class HearBySeeDatabase extends RoomDatabase {
  public abstract HotWordDao hotWordDao();

  public abstract RecognizedRecordDao recognizedRecordDao();

  /**
   * Shared by getInstance, getDatabase and the seeding thread; getDatabase sets it once and
   * nothing here clears it.
   */
  private static HearBySeeDatabase instance;

  public static HearBySeeDatabase getInstance() {
    return instance;
  }

  public static HearBySeeDatabase getDatabase(final Context context) {
    if (instance == null) {

      // The builder gets the application context rather than the caller's context, while the
      // callback still captures the original context argument for reading string-array resources.
      instance =
          Room.databaseBuilder(
                  context.getApplicationContext(), HearBySeeDatabase.class, "HearBySee.db")
              .addCallback(
                  new Callback() {
                    @Override
                    public void onCreate(SupportSQLiteDatabase db) {
                      // Room calls onCreate only when the database file is first created, not on
                      // later opens, so the seed words are written once unless the file is
                      // deleted.
                      final Logger logger = LoggerFactory.getLogger("HearBySeeDatabase");
                      logger.info("onCreate Database");
                      super.onCreate(db);
                      // Seeding runs on a new thread so the opening thread does not wait for the
                      // inserts, and because the HotWordDao_Impl methods assert that they are not
                      // on the main thread.
                      new Thread() {
                        @Override
                        public void run() {
                          super.run();
                          logger.info("Init hot words");
                          HotWordDao hotWordDao = instance.hotWordDao();
                          // With every insert inside one outer transaction, each per-insert
                          // transaction in HotWordDao joins it, so either all locales' words are
                          // committed or none are.
                          instance.runInTransaction(
                              () -> {
                                  instance.loadCommonWords(hotWordDao, context);
                              });
                        }
                      }.start();
                    }
                  })
              .build();

    }
    return instance;
  }

  /**
   * Seeds 36 locales, each pairing a string-array resource with the language tag stored in the
   * country column; callers must later pass the same tag, e.g. en-US, to getWordsByCountry.
   */
  private void loadCommonWords(HotWordDao hotWordDao, Context context) {
    // Load common words for different languages
    insertWordsFromArray(hotWordDao, context, R.array.common_words_ar_EG, "ar-EG");
    insertWordsFromArray(hotWordDao, context, R.array.common_words_ar_SA, "ar-SA");
    insertWordsFromArray(hotWordDao, context, R.array.common_words_ca_ES, "ca-ES");
    insertWordsFromArray(hotWordDao, context, R.array.common_words_cs_CZ, "cs-CZ");
    insertWordsFromArray(hotWordDao, context, R.array.common_words_da_DK, "da-DK");
    insertWordsFromArray(hotWordDao, context, R.array.common_words_de_DE, "de-DE");
    insertWordsFromArray(hotWordDao, context, R.array.common_words_en_AU, "en-AU");
    insertWordsFromArray(hotWordDao, context, R.array.common_words_en_CA, "en-CA");
    insertWordsFromArray(hotWordDao, context, R.array.common_words_en_GB, "en-GB");
    insertWordsFromArray(hotWordDao, context, R.array.common_words_en_IE, "en-IE");
    insertWordsFromArray(hotWordDao, context, R.array.common_words_en_IN, "en-IN");
    insertWordsFromArray(hotWordDao, context, R.array.common_words_en_US, "en-US");
    insertWordsFromArray(hotWordDao, context, R.array.common_words_es_ES, "es-ES");
    insertWordsFromArray(hotWordDao, context, R.array.common_words_es_MX, "es-MX");
    insertWordsFromArray(hotWordDao, context, R.array.common_words_fi_FI, "fi-FI");
    insertWordsFromArray(hotWordDao, context, R.array.common_words_fr_CA, "fr-CA");
    insertWordsFromArray(hotWordDao, context, R.array.common_words_fr_FR, "fr-FR");
    insertWordsFromArray(hotWordDao, context, R.array.common_words_hi_IN, "hi-IN");
    insertWordsFromArray(hotWordDao, context, R.array.common_words_hu_HU, "hu-HU");
    insertWordsFromArray(hotWordDao, context, R.array.common_words_it_IT, "it-IT");
    insertWordsFromArray(hotWordDao, context, R.array.common_words_ja_JP, "ja-JP");
    insertWordsFromArray(hotWordDao, context, R.array.common_words_ko_KR, "ko-KR");
    insertWordsFromArray(hotWordDao, context, R.array.common_words_nb_NO, "nb-NO");
    insertWordsFromArray(hotWordDao, context, R.array.common_words_nl_NL, "nl-NL");
    insertWordsFromArray(hotWordDao, context, R.array.common_words_pl_PL, "pl-PL");
    insertWordsFromArray(hotWordDao, context, R.array.common_words_pt_BR, "pt-BR");
    insertWordsFromArray(hotWordDao, context, R.array.common_words_pt_PT, "pt-PT");
    insertWordsFromArray(hotWordDao, context, R.array.common_words_ru_RU, "ru-RU");
    insertWordsFromArray(hotWordDao, context, R.array.common_words_sv_SE, "sv-SE");
    insertWordsFromArray(hotWordDao, context, R.array.common_words_ta_IN, "ta-IN");
    insertWordsFromArray(hotWordDao, context, R.array.common_words_te_IN, "te-IN");
    insertWordsFromArray(hotWordDao, context, R.array.common_words_th_TH, "th-TH");
    insertWordsFromArray(hotWordDao, context, R.array.common_words_tr_TR, "tr-TR");
    insertWordsFromArray(hotWordDao, context, R.array.common_words_zh_CN, "zh-CN");
    insertWordsFromArray(hotWordDao, context, R.array.common_words_zh_HK, "zh-HK");
    insertWordsFromArray(hotWordDao, context, R.array.common_words_zh_TW, "zh-TW");
  }

  /**
   * Inserts one row per array entry with number 0 and the default id 0, which the insert statement
   * turns into NULL so SQLite assigns a fresh id. An empty array inserts nothing, and repeated
   * words become separate rows because word has no unique constraint.
   */
  private void insertWordsFromArray(
      HotWordDao hotWordDao, Context context, int resId, String country) {
    String[] words = context.getResources().getStringArray(resId);
    for (String word : words) {
      HotWord hotWord = new HotWord();
      hotWord.word = word;
      hotWord.number = 0;
      hotWord.country = country;
      hotWordDao.insert(hotWord);
    }
  }
}
