package com.melsalio.host.datamodel;

import java.util.List;

/**
 * Data access for recognized_records.
 */
public interface RecognizedRecordDao {
  void insert(RecognizedRecord record);

  void delete(RecognizedRecord record);

  List<RecognizedRecord> getRecordsSince(long datetime, int limit);

  /**
   * Bounds are int while datetime is a long millisecond value, so wide ranges cannot be expressed.
   */
  List<RecognizedRecord> getRecordsInRange(int datetimeLeft, int datetimeRight);

  List<RecognizedRecord> getRecordsByYear(int year);

  /**
   * Month is 1 to 12 as stored by insertRecord.
   */
  List<RecognizedRecord> getRecordsByMonth(int month);

  List<RecognizedRecord> getRecordsByDate(int year, int month, int day);

  List<RecognizedRecord> getRecordsPage(int limit, int offset);

  List<RecognizedRecord> getAllRecords();

  void deleteAll();
}
