/*
 * Declares the server endpoints for Retrofit. Relative paths such as session, cache and click
 * resolve against the base URL that Transport passes to the Retrofit builder, and each query
 * argument becomes a URL parameter. Void calls only report an event. SeldaRaResponse results are
 * parsed by the configured Moshi converter. downloadFile and get take a full URL and return the
 * raw body, and downloadFile streams the body instead of buffering it.
 */
package com.seldara.android.internal.transport;

import com.seldara.android.internal.data.Ad;
import com.seldara.android.internal.data.SeldaRaAction;
import com.seldara.android.internal.data.SessionStartAction;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface RetrofitService {

  @GET("session")
  Call<SeldaRaResponse<SessionStartAction>> trackSession();

  @GET("statuscheck")
  Call<SeldaRaResponse<Boolean>> checkStatus(@Query("ids") String csv);

  @GET("cache")
  Call<SeldaRaResponse<List<Ad>>> getAds(
      @Query("standard") boolean standard, @Query("rewarded") boolean rewarded);

  @GET("videoplay")
  Call<Void> trackVideoPlay(@Query("cid") long campaignId, @Query("videoCacheID") String videoCacheID);

  @GET("videocomplete")
  Call<Void> trackVideoComplete(
      @Query("cid") long campaignId, @Query("videoCacheID") String videoCacheID);

  @GET("wallopen")
  Call<Void> trackOfferWallOpen();

  @GET("click")
  Call<Void> logAdClick(@Query("cid") long campaignId);

  @GET("checkforoffercompletion")
  Call<SeldaRaResponse<SeldaRaAction.Reward>> checkOfferWallCompletion(@Query("salt") String salt);

  @Streaming
  @GET
  Call<ResponseBody> downloadFile(@Url String fullUrl);

  @GET
  Call<ResponseBody> get(@Url String fullUrl);
}
