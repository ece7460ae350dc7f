package com.melsalio.host.datamodel;

import java.util.List;

/**
 * Data access for recognized_records.
 */
public interface RecognizedRecordDao {
  void insert(RecognizedRecord record);

  void delete(RecognizedRecord record);

  List<RecognizedRecord> queryRecent(long sinceMillis, int limit);

  /**
   * One record per month of the year, newest first.
   */
  List<RecognizedRecord> getMonths(int year);

  List<RecognizedRecord> getRecordsByYear(int year);

  /**
   * Month is 1 to 12 as stored by insertRecord.
   */
  List<RecognizedRecord> getRecordsByMonth(int year, int month);

  List<RecognizedRecord> getRecordsByDay(int year, int month, int day);

  /**
   * One record per day of the month, newest first.
   */
  List<RecognizedRecord> getDays(int year, int month);

  /**
   * One record per year, newest first.
   */
  List<RecognizedRecord> getYears();

  void deleteAll();
}
