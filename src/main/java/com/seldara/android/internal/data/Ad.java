/*
 * Base for parcelable ads, holding the campaign id and rewarded flag read from the JSON keys "id"
 * and "rewarded".
 */
package com.seldara.android.internal.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.squareup.moshi.Json;

public abstract class Ad implements Parcelable {
  @Json(name = "id") public final Long campaignId;

  @Json(name = "rewarded") public final Boolean rewarded;

  /**
   * Reads in the order writeToParcel writes: a long, then an int where any nonzero value means
   * rewarded.
   */
  protected Ad(Parcel in) {
    campaignId = in.readLong();
    rewarded = in.readInt() != 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(this.campaignId);
    dest.writeInt(this.rewarded ? 1 : 0);
  }
}
