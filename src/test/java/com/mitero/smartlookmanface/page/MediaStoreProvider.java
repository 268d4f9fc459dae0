package com.mitero.smartlookmanface.page;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The system's media store, as far as the pages use it: a new entry gets a file in the cache
 * folder named by its title, an entry's file path can be looked up, and deletes are kept.
 */
public class MediaStoreProvider extends ContentProvider {
    final List<String> paths = new ArrayList<>();
    final List<String> deleted = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        paths.add(new File(getContext().getCacheDir(), values.getAsString(MediaStore.MediaColumns.TITLE)).getPath());
        return ContentUris.withAppendedId(uri, paths.size());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
        cursor.addRow(new Object[]{paths.get((int) ContentUris.parseId(uri) - 1)});
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        deleted.add(selectionArgs[0]);
        return 1;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
