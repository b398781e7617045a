/*
 * Builds the Retrofit service that talks to the SeldaRa server and attaches a common set of query
 * parameters to its requests. getRetrofitService creates the service once, on first use. Its
 * OkHttp client has two interceptors: the first rewrites every request aimed at the base URL with
 * appendSeldaRaQueryParams and a User-Agent header, and the second hands the chain to an optional
 * interceptor set by setHttpInterceptor. appendSeldaRaQueryParams also builds the offer wall URL,
 * combining ad tracking ids, device and app data, and the optional fields map.
 */
package com.seldara.android.internal.transport;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebSettings;

import androidx.annotation.WorkerThread;

import com.seldara.android.internal.SeldaRaRuntime;
import com.seldara.android.internal.Config;
import com.seldara.android.internal.SessionIdProvider;
import com.seldara.android.internal.SingletonReference;
import com.seldara.android.internal.data.Data;
import com.seldara.android.internal.tracking.AdTracking;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

public final class Transport {

  private final Context mContext;
  private final SessionIdProvider mSessionIdProvider;
  private final String mSeldaRaBaseUrl;

  /**
   * Assigned once inside getRetrofitService; volatile so the unlocked first check there sees a
   * fully built service.
   */
  private volatile RetrofitService mService;
  /**
   * Always replaced as a whole and never changed in place afterwards, so appendSeldaRaQueryParams
   * can read it without taking the lock.
   */
  private volatile Map<String, String> mOptionalFields;
  private final AdTracking mAdTracking;
  /**
   * Read by the second interceptor on every request, so a new value applies to the next request
   * without rebuilding the client.
   */
  private Interceptor mTrafficInterceptor;

  public Transport(Context context, SessionIdProvider sessionIdProvider, String seldaRaBaseUrl) {
    mContext = context.getApplicationContext();
    mSessionIdProvider = sessionIdProvider;
    mSeldaRaBaseUrl = seldaRaBaseUrl;

    mAdTracking = new AdTracking(context);
  }

  @WorkerThread
  public String getOfferWallUrl(final String salt) {
    // Runs on a worker thread because appendSeldaRaQueryParams queries Play Services and shared
    // preferences. The result is the base URL plus path wall, salt, location=sdk and then the
    // common parameters.
    HttpUrl.Builder builder =
        HttpUrl.parse(mSeldaRaBaseUrl)
            .newBuilder()
            .addPathSegment("wall")
            .setQueryParameter("salt", salt)
            .setQueryParameter("location", "sdk");
    return appendSeldaRaQueryParams(builder).toString();
  }

  /**
   * Copies the argument, so later changes the caller makes to its own map do not reach requests.
   */
  public synchronized void setOptionalFields(Map<String, String> optionalFieldsMap) {
    mOptionalFields = new HashMap<>(optionalFieldsMap);
  }

  public synchronized void addOptionalFields(Map<String, String> optionalFieldsMap) {
    if (mOptionalFields != null) {
      // Merges into a copy that then replaces the current map, so a request reading the current
      // map never sees it change; a repeated key takes the newer value.
      Map<String, String> merged = new HashMap<>(mOptionalFields);
      merged.putAll(optionalFieldsMap);
      mOptionalFields = merged;
    } else {
      setOptionalFields(optionalFieldsMap);
    }
  }

  /**
   * Double-checked locking: the outer check skips the lock once the service exists, and the inner
   * check stops two threads from both building it.
   */
  public RetrofitService getRetrofitService() {
    if (mService == null) {
      synchronized (this) {
        if (mService == null) {
          OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder()
              .readTimeout(30, TimeUnit.SECONDS)
              .addInterceptor(new Interceptor() {
                // Built by SingletonReference from WebSettings.getDefaultUserAgent with the
                // context passed to get, then reused for later requests.
                final SingletonReference<String, Context> userAgent =
                    new SingletonReference<>(WebSettings::getDefaultUserAgent);

                @Override
                public Response intercept(Chain chain) throws IOException {
                  Request request = chain.request();
                  HttpUrl url = request.url();

                  // Only requests to the SeldaRa base URL get the common parameters and user agent;
                  // other hosts go out unchanged.
                  if (url.toString().startsWith(mSeldaRaBaseUrl)) {
                    HttpUrl.Builder urlBuilder = url.newBuilder();
                    // setQueryParameter replaces existing values, so a parameter already on the
                    // request URL with the same name, such as appid, is overwritten by the common
                    // value.
                    request = request.newBuilder()
                        .url(appendSeldaRaQueryParams(urlBuilder).build())
                        .header("User-Agent", userAgent.get(mContext))
                        .build();
                  }

                  return chain.proceed(request);
                }
              })
              .addInterceptor(chain -> {
                // Read once into a local, so a concurrent setHttpInterceptor cannot change it
                // between the null check and the call.
                Interceptor i = mTrafficInterceptor;
                if (i != null) {
                  return i.intercept(chain);
                }

                return chain.proceed(chain.request());
              });

          Retrofit retrofit =
              new Retrofit.Builder()
                  .baseUrl(mSeldaRaBaseUrl)
                  .addConverterFactory(MoshiConverterFactory.create(Data.jsonParser()))
                  .addCallAdapterFactory(new TelemetryCallAdapterFactory(mSeldaRaBaseUrl))
                  // Callbacks on the main thread, as Retrofit does on Android by itself.
                  .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                  .client(httpClientBuilder.build())
                  .build();

          mService = retrofit.create(RetrofitService.class);
        }
      }
    }

    return mService;
  }

  public String getBaseUrl() {
    return mSeldaRaBaseUrl;
  }

  public void followRedirects(String redirectUrlToFollow) {
    // Uses mService directly, so getRetrofitService must have run first. The response is ignored;
    // the request is made only so that OkHttp follows the redirects, and base-URL targets still
    // get the common parameters.
    mService.get(redirectUrlToFollow).enqueue(new Callback<ResponseBody>() {
      @Override
      public void onResponse(Call<ResponseBody> call,
          retrofit2.Response<ResponseBody> response) {
      }

      @Override
      public void onFailure(Call<ResponseBody> call, Throwable t) {
      }
    });
  }

  public void setHttpInterceptor(Interceptor interceptor) {
    mTrafficInterceptor = interceptor;
  }

  @WorkerThread
  private HttpUrl.Builder appendSeldaRaQueryParams(final HttpUrl.Builder urlBuilder) {
    Config config = Config.get(mContext);
    SeldaRaRuntime rt = SeldaRaRuntime.get(mContext);

    // Checks tracking first so gaid is only sent when tracking is allowed. seldara_uid is sent
    // either way and comes from preferences, the GAID or a random UUID.
    boolean adTrackingEnabled = mAdTracking.isGoogleAdTrackingEnabled();
    if (adTrackingEnabled) {
      urlBuilder.setQueryParameter("gaid", mAdTracking.getGoogleAdvertisingId());
    }
    urlBuilder
        .setQueryParameter("ad_tracking_enabled", Boolean.toString(adTrackingEnabled))
        .setQueryParameter("seldara_uid", mAdTracking.getSeldaRaAdvertisingId());

    // App and device parameters come from Config and SeldaRaRuntime; language_code is the
    // three-letter ISO code of the default locale.
    urlBuilder
        .setQueryParameter("appid", Integer.toString(config.applicationId))
        .setQueryParameter("platform", "Android")
        .setQueryParameter("sdk_type", "Android")
        .setQueryParameter("osversion", Build.VERSION.RELEASE)
        .setQueryParameter("device", Build.MODEL)
        .setQueryParameter("devicename", rt.getDeviceId())
        .setQueryParameter("sdk_version", "3.3.24")
        .setQueryParameter("pkg_id", rt.packageName)
        .setQueryParameter("pkg_rev", rt.versionCode)
        .setQueryParameter("app_version", rt.versionName)
        .setQueryParameter("display_w", Integer.toString(rt.displayWidth))
        .setQueryParameter("display_h", Integer.toString(rt.displayHeight))
        .setQueryParameter("display_d", Float.toString(rt.displayDensity))
        .setQueryParameter("language_code", Locale.getDefault().getISO3Language())
        .setQueryParameter("timezone", rt.getTimeZone())
        .setQueryParameter("carrier_name", rt.getCarrierName())
        .setQueryParameter("app_session_id", mSessionIdProvider.getSessionId());

    // Copied to a local so the loop uses one map even if another thread replaces the field
    // meanwhile. Optional fields are applied last, so a map entry with the key appid overrides the
    // value from Config.
    Map<String, String> optionalFieldsMap = mOptionalFields;
    if (optionalFieldsMap != null) {
      if (config.debuggable) {
        Log.i("SeldaRa", "Sending extra fields: " + optionalFieldsMap);
      }

      for (Map.Entry<String, String> it : optionalFieldsMap.entrySet()) {
        urlBuilder.setQueryParameter(it.getKey(), it.getValue());
      }
    }
    return urlBuilder;
  }
}
