/*
 * Holds one recognized-text row and provides static helpers that fill a row and store it through
 * the shared database. Each add method funnels into insertRecord, which derives year, month and
 * day from the timestamp and then inserts through HearBySeeDatabase.getInstance(), so getDatabase
 * must already have run.
 */
package com.melsalio.host.datamodel;

import android.os.Looper;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class RecognizedRecord {
  /**
   * Millisecond timestamp that is also the primary key of recognized_records.
   */
  public long datetime;

  /** The calendar year of the record's datetime. */
  public int year;

  public int month;
  public int day;
  public String token;
  public boolean incoming;

  public float direction;

  public float distance;

  public String text;

  public String subText;

  public int style;

  /** The path of the audio file. */
  public String audioPath;

  /** The position of the audio. */
  public long audioPos;

  /** The duration of the audio. */
  public long audioDuration;

  public static void insertRecord(
      final long datetime,
      final String token,
      final boolean incoming,
      final float direction,
      final float distance,
      final String text,
      final String subText,
      final int style,
      final String audioPath,
      final long audioPos,
      final long audioDuration) {
    final RecognizedRecord record = new RecognizedRecord();
    Calendar c = GregorianCalendar.getInstance();
    c.setTimeInMillis(datetime);
    record.datetime = datetime;
    record.year = c.get(Calendar.YEAR);
    // Calendar months count from 0, so adding 1 stores 1 to 12; for example, a March timestamp
    // reads 2 and is stored as 3. The calendar uses the default time zone, so the stored date is
    // the local date.
    record.month = c.get(Calendar.MONTH) + 1;
    record.day = c.get(Calendar.DAY_OF_MONTH);
    record.token = token;
    record.incoming = incoming;
    record.direction = direction;
    record.distance = distance;
    record.text = text;
    record.subText = subText;
    record.style = style;
    record.audioPath = audioPath;
    record.audioPos = audioPos;
    record.audioDuration = audioDuration;

    // On the main thread the insert runs on a new thread and this call returns at once; on any
    // other thread, including one without a Looper, the insert runs synchronously on the caller's
    // thread.
    if (Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper()) {
      new Thread(
              () -> {
                HearBySeeDatabase.getInstance().recognizedRecordDao().insert(record);
              })
          .start();
    } else {
      HearBySeeDatabase.getInstance().recognizedRecordDao().insert(record);
    }
  }

  public static void addRecord(final long datetime, final boolean incoming, final String text) {
    // Passes empty strings for the token and audio path, and zeros for direction, distance, style,
    // audio position and audio duration.
    RecognizedRecord.addRecordWithAudio(datetime, incoming, text,"", 0, 0);
  }

  public static void addRecordWithSubText(
      final long datetime, final boolean incoming, final String text, final String subText) {
    RecognizedRecord.addRecordWithSubTextAndAudio(datetime, incoming, text, subText, "", 0, 0);
  }

  public static void addRecordWithAudio(
      final long datetime, final boolean incoming, final String text, final String audioPath,
      final long audioPos, final long audioDuration) {
    RecognizedRecord.insertRecord(datetime, "", incoming, 0, 0, text, "", 0, audioPath, audioPos, audioDuration);
  }

  public static void addRecordWithSubTextAndAudio(
      final long datetime,
      final boolean incoming,
      final String text,
      final String subText,
      final String audioPath,
      final long audioPos,
      final long audioDuration) {
    RecognizedRecord.insertRecord(datetime, "", incoming, 0, 0, text, subText, 0, audioPath, audioPos, audioDuration);
  }
}
