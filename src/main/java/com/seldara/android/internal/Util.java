/*
 * Holds static helpers shared by the SDK: opening browser or Play Store links through view
 * intents, checking the current thread, posting work to the main thread, and small file utilities
 * over Okio. Both link openers go through launch, which records a telemetry failure event when no
 * activity can handle the intent, instead of letting the exception escape. The class cannot be
 * instantiated.
 */
package com.seldara.android.internal;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public final class Util {
    private Util() {
    }

    public static void openBrowser(Activity parent, Uri url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, url);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A Uri without a scheme, such as a relative one, hands launch a null scheme.
        launch(parent, intent, url.getScheme());
    }

    public static void openPlayStore(Activity parent, String appFullPackageName) {
        // This link is always https, so a failure here reports the scheme https.
        Uri url = Uri.parse("https://play.google.com/store/apps/details?id=" + appFullPackageName);
        launch(parent, new Intent(Intent.ACTION_VIEW, url), url.getScheme());
    }

    /** Starts the external target; on failure only the scheme is reported,
     *  never the URL itself. */
    private static void launch(Activity parent, Intent intent, String scheme) {
        try {
            parent.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Map<SeldaRaTelemetryKey, Object> fields =
                    new EnumMap<>(SeldaRaTelemetryKey.class);
            // A null scheme is recorded as none, so the field is always present.
            fields.put(SeldaRaTelemetryKey.SCHEME, scheme != null ? scheme : "none");
            fields.put(SeldaRaTelemetryKey.ERROR_KIND, "activity_not_found");
            SeldaRaTelemetry.failure(SeldaRaTelemetryEvent.BRIDGE_EXTERNAL_OPEN_FAILED, fields);
        }
    }

    /** Runs at once on the main thread, else posts to it. */
    public static void runOnMainThread(Runnable runnable) {
        // A thread without a looper gets null here, which never equals the main looper, so it
        // takes the posting branch.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            // Each call makes a new Handler, and the runnable runs later, after this method has
            // returned.
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    public static void checkOnMainThreadOrThrow() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Must be called on the main thread");
        }
    }

    public static void checkOnBackgroundThreadOrThrow() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Must not be called on the main thread");
        }
    }

    /** The named folder in the app's cache directory, created when missing. */
    public static File getDiskCacheDir(Context context, String name) {
        File dir = new File(context.getCacheDir(), name);
        // An existing folder is left as it is, and the File is returned either way.
        dir.mkdirs();
        return dir;
    }

    public static void dumpToFile(Source source, File file) throws IOException {
        // The sink writes the file from its start and replaces any earlier content; the block
        // flushes and closes it even if writeAll throws.
        try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
            sink.writeAll(source);
        }
    }

    /**
     * Only IOException is swallowed, so a null argument or a runtime exception from close still
     * propagates.
     */
    public static void closeSafely(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
            // nothing left to do with it
        }
    }
}
