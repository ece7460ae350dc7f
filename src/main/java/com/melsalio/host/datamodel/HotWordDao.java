package com.melsalio.host.datamodel;

import java.util.List;

/**
 * Data access for hot_words; every call must run off the main thread.
 */
public interface HotWordDao {
  /** Returns the new row's id. */
  long insert(HotWord hotWord);
  void update(HotWord hotWord);
  void delete(HotWord hotWord);

  List<HotWord> getWordsByCountry(String country);
}
