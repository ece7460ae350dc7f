/*
 * Immutable pair of region and key; the constructor takes region first, then key.
 */
package com.melsalio.azure.translationsdk;

class Credentials {
  final String key;
  final String region;

  Credentials(String region, String key){
    this.key=key;
    this.region=region;
  }
}
