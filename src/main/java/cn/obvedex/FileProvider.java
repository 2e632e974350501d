/*
 * The app's own read-only provider at cn.obvedex.documents. It hands library items to other apps
 * as content://cn.obvedex.documents/<item id>/<file name>: the type, the openable columns and a
 * read-only descriptor of the item's own uri. Items are looked up in Library.snapshot, which scans
 * once in a new process, so a URI keeps working after the app's process restarted. The provider
 * is not exported; the callers grant read access per URI.
 */
package cn.obvedex;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.util.List;

/** Serves library items to the apps that receive them. */
public final class FileProvider extends ContentProvider {
    static final String AUTHORITY = "cn.obvedex.documents";

    static Uri uri(Item item) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendPath(item.id).appendPath(item.name).build();
    }

    private Item find(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.isEmpty() ? null : Library.snapshot(getContext()).get(segments.get(0));
    }

    @Override public boolean onCreate() {
        return true;
    }

    @Override public String getType(Uri uri) {
        Item item = find(uri);
        return item == null ? null : item.mime;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Item item = find(uri);
        if (item == null) return null;
        String[] columns = projection != null ? projection
                : new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : columns) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) row.add(item.name);
            else if (OpenableColumns.SIZE.equals(column)) row.add(item.size >= 0 ? item.size : null);
            else row.add(null);
        }
        return cursor;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"r".equals(mode)) throw new FileNotFoundException("只读：" + uri);
        Item item = find(uri);
        if (item == null) throw new FileNotFoundException("没有这个文件：" + uri);
        ParcelFileDescriptor descriptor = getContext().getContentResolver().openFileDescriptor(item.uri, "r");
        if (descriptor == null) throw new FileNotFoundException("无法打开：" + uri);
        return descriptor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("只读");
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("只读");
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("只读");
    }
}
