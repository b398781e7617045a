/*
 * Holds the shared Moshi setup and its custom adapters. Files travel as absolute path strings and
 * EndCardType as its ordinal in a string. A List of Ad is split into web view and native ads by
 * each element's "type" key, and SeldaRaAction is picked by its "action" key. jsonParser hands out
 * the Moshi built from these, which the cached ad classes and action parsing use.
 */
package com.seldara.android.internal.data;

import com.seldara.android.internal.LockFreeReference;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.ToJson;
import com.squareup.moshi.Types;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Data {
  public interface StateChangedCallback {
    void onStateChanged(int oldState, int newState);
  }

  /**
   * Stores the enum's ordinal as a decimal string, so reordering EndCardType constants changes
   * what stored values mean; for example, the second constant is written as "1".
   */
  public static final class EndCardTypeAdapter {
    @ToJson
    String toJson(EndCardType endCardType) {
      return Integer.toString(endCardType.ordinal());
    }

    @FromJson
    EndCardType fromJson(String json) {
      EndCardType type;
      // Input outside the table, such as "99" or "-1", or input that is not a number, such as
      // "abc", falls back to UNKNOWN instead of failing the parse.
      try {
        type = EndCardType.values()[Integer.parseInt(json)];
      } catch (IndexOutOfBoundsException | NumberFormatException e) {
        type = EndCardType.UNKNOWN;
      }

      return type;
    }
  }

  public static final class SeldaRaActionAdapter {
    @FromJson
    SeldaRaAction fromJson(Map<String, String> map) throws IOException {
      // The subclass is read by a Moshi with only built-in adapters, after the map is turned back
      // into a JSON string; for example, {"action":"browser","url":"x"} becomes an
      // OpenBrowserGemAction with url "x".
      Moshi moshi = new Moshi.Builder().build();
      SeldaRaAction action = null;

      // A missing action key, or any value other than reward, browser or appstore, yields null.
      final String event = map.get("action");
      if (event != null) {
        switch (event) {
          case "reward":
            action = moshi.adapter(SeldaRaAction.Reward.class).fromJson(
                    moshi.adapter(Map.class).toJson(map));
            break;
          case "browser":
            action =
                    moshi.adapter(SeldaRaAction.OpenBrowserGemAction.class)
                            .fromJson(moshi.adapter(Map.class).toJson(map));
            break;
          case "appstore":
            action =
                    moshi.adapter(SeldaRaAction.OpenPlayStoreGemAction.class)
                            .fromJson(moshi.adapter(Map.class).toJson(map));
            break;

        }
      }

      return action;
    }

    /**
     * Always throws, so actions can be read from JSON but never written.
     */
    @ToJson
    String toJson(SeldaRaAction action) {
      throw new JsonDataException("Converting OfferWall to json is not supported");
    }
  }

  public static final class FileAdapter {
    /**
     * A relative File is written as its absolute path, so a round trip gives back an absolute
     * File.
     */
    @ToJson
    String toJson(File file) {
      return file.getAbsolutePath();
    }

    @FromJson
    File fromJson(String path) {
      return new File(path);
    }
  }

  /**
   * The factory ignores its argument, which is why jsonParser passes null; the list adapter is
   * registered for exactly List<Ad>.
   */
  private static final LockFreeReference<Moshi, Void> MOSHI =
          new LockFreeReference<>(
                  unused ->
                          new Moshi.Builder()
                                  .add(new FileAdapter())
                                  .add(new EndCardTypeAdapter())
                                  .add(
                                          Types.newParameterizedType(List.class, Ad.class),
                                          new AdAdapter())
                                  .add(new SeldaRaActionAdapter())
                                  .add(new Orientation.Adapter())
                                  .build());

  public static Moshi jsonParser() {
    return MOSHI.get(null);
  }

  public static final class AdAdapter extends JsonAdapter<List<Ad>> {
    @Override
    public List<Ad> fromJson(JsonReader reader) throws IOException {
      final List<Ad> items = new ArrayList<>();
      reader.beginArray();
      String adType;
      while (reader.hasNext()) {
        // peekJson reads a copy of the next element, so its type can be checked while the real
        // reader stays at the start of that element for the chosen adapter.
        JsonReader peekReader = reader.peekJson();
        Object json = peekReader.readJsonValue();
        peekReader.close();
        // Non-object elements, and objects with a missing or unknown type, are skipped, so the
        // list can be shorter than the JSON array.
        if (json instanceof Map) {
          @SuppressWarnings("unchecked") final Map<String, Object> map =
                  (Map<String, Object>) json;
          adType = (String) map.get("type");
          if ("webview".equals(adType)) {
            items.add(Data.jsonParser().adapter(WebViewAd.class).fromJson(reader));
          } else if ("native".equals(adType)) {
            items.add(Data.jsonParser().adapter(NativeAd.class).fromJson(reader));
          } else {
            // Unknown ad type, skip it
            reader.skipValue();
          }
        } else {
          reader.skipValue();
        }
      }
      reader.endArray();
      return items;
    }

    /**
     * Writes each ad with its concrete class's adapter; an Ad of any other subclass throws
     * IllegalStateException.
     */
    @Override
    public void toJson(JsonWriter jsonWriter, List<Ad> ads) throws IOException {
      jsonWriter.beginArray();
      for (Ad ad : ads) {
        if (ad instanceof NativeAd) {
          Data.jsonParser().adapter(NativeAd.class).toJson(jsonWriter, (NativeAd) ad);
        } else if (ad instanceof WebViewAd) {
          Data.jsonParser().adapter(WebViewAd.class).toJson(jsonWriter, (WebViewAd) ad);
        } else {
          throw new IllegalStateException("Can't serialize " + ad);
        }
      }
      jsonWriter.endArray();
    }
  }

  private Data() {}
}
