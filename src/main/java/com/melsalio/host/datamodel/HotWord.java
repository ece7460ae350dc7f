/*
 * Row of hot_words: a word, its language tag, and a number that orders lookups.
 */
package com.melsalio.host.datamodel;

public class HotWord {
  public int id;

  public String word;

  public long number;

  public String country; // Language code
}
