/*
 * Stand-in for the phone's MediaStore provider (authority "media"), which Robolectric lacks; used
 * by the start command and the tests, never by src/main. insert keeps the row's values and makes
 * its file under the app's files, openFile opens that file in the asked mode, update and delete act
 * on the row. It remembers which file each descriptor it opened belongs to, for Host's media
 * DataSource keys.
 */
package com.qualerix.cameracompanion;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class MediaStoreStub extends ContentProvider {
    final Map<Uri, ContentValues> rows = new LinkedHashMap<>();
    final Map<FileDescriptor, String> opened = new HashMap<>();
    private long lastId;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri row = ContentUris.withAppendedId(uri, ++lastId);
        rows.put(row, new ContentValues(values));
        File file = file(row);
        file.getParentFile().mkdirs();
        try {
            file.createNewFile();
        } catch (IOException e) {
            rows.remove(row);
            return null;
        }
        return row;
    }

    File file(Uri row) {
        ContentValues values = rows.get(row);
        return new File(getContext().getFilesDir(), "media/"
                + values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) + "/"
                + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!rows.containsKey(uri)) throw new FileNotFoundException(uri.toString());
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        opened.put(fd.getFileDescriptor(), file(uri).getPath());
        return fd;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (!rows.containsKey(uri)) return 0;
        rows.get(uri).putAll(values);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (!rows.containsKey(uri)) return 0;
        file(uri).delete();
        rows.remove(uri);
        return 1;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
