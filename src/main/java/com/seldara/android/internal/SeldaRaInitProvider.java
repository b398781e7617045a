package com.seldara.android.internal;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Starts the SDK in every host app that declares it, before the app's first activity: Android
 * creates the providers of the merged manifest when the process starts. It serves no data.
 */
public final class SeldaRaInitProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        RealGem.get().init(getContext(), Constants.PRODUCTION_ENDPOINT);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
