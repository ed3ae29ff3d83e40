/*
 * Keeps inserted rows in an in-memory list; insert gives each the next id after the last row's,
 * and query, openFile and getType find rows by the uri's trailing id.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the system's "media" provider (MediaStore), which a Robolectric run lacks: insert
 * makes a file under the external storage folder RELATIVE_PATH, query answers its _data, openFile
 * opens it, delete removes rows by _display_name or id. register() installs it for a run.
 */
public class MediaProvider extends ContentProvider {

    private final List<ContentValues> rows = new ArrayList<>();

    /**
     * Installs this provider as "media" in the running Robolectric environment (the start command
     * and tests call it; Robolectric is looked up by name, as only they have it).
     */
    public static MediaProvider register() throws ReflectiveOperationException {
        return (MediaProvider) Class.forName("org.robolectric.Robolectric")
                .getMethod("setupContentProvider", Class.class, String.class)
                .invoke(null, MediaProvider.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private synchronized ContentValues find(Uri uri) throws FileNotFoundException {
        long id = ContentUris.parseId(uri);
        for (ContentValues row : rows) {
            if (row.getAsLong(MediaStore.MediaColumns._ID) == id) return row;
        }
        throw new FileNotFoundException(uri.toString());
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        File dir = new File(Environment.getExternalStorageDirectory(), values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        dir.mkdirs();
        ContentValues row = new ContentValues(values);
        long id = rows.isEmpty() ? 1 : rows.get(rows.size() - 1).getAsLong(MediaStore.MediaColumns._ID) + 1;
        row.put(MediaStore.MediaColumns._ID, id);
        row.put(MediaStore.MediaColumns.DATA, new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).getPath());
        rows.add(row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<ContentValues> gone = new ArrayList<>();
        for (ContentValues row : rows) {
            if ((MediaStore.MediaColumns.DISPLAY_NAME + " = ?").equals(selection)
                    && selectionArgs[0].equals(row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))) gone.add(row);
        }
        for (ContentValues row : gone) {
            new File(row.getAsString(MediaStore.MediaColumns.DATA)).delete();
            rows.remove(row);
        }
        return gone.size();
    }

    /**
     * Selection, arguments and sort order are ignored, and at most the uri's one row comes back,
     * whereas MediaStore filters and sorts.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            ContentValues row = find(uri);
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
            return cursor;
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(find(uri).getAsString(MediaStore.MediaColumns.DATA));
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        try {
            return find(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * Changes nothing and reports 0 rows, whereas MediaStore updates matching rows.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
