/*
 * Stand-in for the phone's MediaStore provider (authority "media"), which Robolectric lacks. It
 * keeps the Downloads rows in an in-memory SQLite table, so a query honours its selection and
 * arguments, and keeps each row's bytes in a real file base/<relative path>/<display name> of
 * this machine. Size and date follow the file whenever a row is updated. Host registers it.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.MediaColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class MediaProvider extends ContentProvider {
    public static final String AUTHORITY = "media";
    /** The directory that holds the rows' files. */
    static File base;
    private SQLiteDatabase rows;

    @Override public boolean onCreate() {
        rows = SQLiteDatabase.create(null);
        rows.execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT,"
                + " mime_type TEXT, relative_path TEXT, is_pending INTEGER DEFAULT 0, _size INTEGER,"
                + " date_modified INTEGER, _data TEXT)");
        return true;
    }

    /** The selection of a query on one row's URI, or the given selection on the collection. */
    private static String where(Uri uri, String selection) {
        if (!isRow(uri)) return selection;
        String row = MediaColumns._ID + " = " + ContentUris.parseId(uri);
        return selection == null ? row : row + " AND (" + selection + ")";
    }

    private static boolean isRow(Uri uri) {
        return uri.getLastPathSegment().matches("[0-9]+");
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        String name = values.getAsString(MediaColumns.DISPLAY_NAME);
        File dir = new File(base, values.getAsString(MediaColumns.RELATIVE_PATH));
        if (!dir.isDirectory() && !dir.mkdirs()) return null;
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
        File file = new File(dir, name);
        for (int i = 1; file.exists(); i++) file = new File(dir, stem + " (" + i + ")" + ext);
        try {
            if (!file.createNewFile()) return null;
        } catch (IOException e) {
            return null;
        }
        ContentValues row = new ContentValues(values);
        row.put(MediaColumns.DISPLAY_NAME, file.getName());
        row.put(MediaColumns.DATA, file.getPath());
        row.put(MediaColumns.SIZE, 0);
        row.put(MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        return ContentUris.withAppendedId(uri, rows.insert("downloads", null, row));
    }

    /**
     * Unlike MediaStore, this query ignores the collection in the URI's path, so every collection
     * URI reads the same single table.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return rows.query("downloads", projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    /**
     * Unlike MediaStore, any update here also rereads size and date from disk for every row, not
     * just for the rows it changed.
     */
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int changed = rows.update("downloads", values, where(uri, selection), selectionArgs);
        try (Cursor cursor = rows.query("downloads", new String[] { MediaColumns._ID, MediaColumns.DATA },
                null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                File file = new File(cursor.getString(1));
                ContentValues facts = new ContentValues();
                facts.put(MediaColumns.SIZE, file.length());
                facts.put(MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
                rows.update("downloads", facts, MediaColumns._ID + " = ?", new String[] { cursor.getString(0) });
            }
        }
        return changed;
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        int removed = 0;
        try (Cursor cursor = query(uri, new String[] { MediaColumns._ID, MediaColumns.DATA }, selection,
                selectionArgs, null)) {
            while (cursor.moveToNext()) {
                new File(cursor.getString(1)).delete();
                removed += rows.delete("downloads", MediaColumns._ID + " = ?", new String[] { cursor.getString(0) });
            }
        }
        return removed;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor cursor = query(uri, new String[] { MediaColumns.DATA }, null, null, null)) {
            if (!isRow(uri) || !cursor.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Override public String getType(Uri uri) {
        try (Cursor cursor = query(uri, new String[] { MediaColumns.MIME_TYPE }, null, null, null)) {
            return isRow(uri) && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
