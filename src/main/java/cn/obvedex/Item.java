/*
 * One file found by Library.scan: a document in a connected folder, or a copy that the app
 * imported. Its id stays the same from scan to scan, so selections survive a refresh. category
 * sorts it into MainActivity.TYPES, and matches is the filter of an ACTION_GET_CONTENT caller.
 */
package cn.obvedex;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.util.Locale;

/** A scanned file with the fields the list, the actions and the deletion read. */
final class Item {
    /**
     * Extensions read as documents (category 1) and archives (category 5) whatever MIME type the
     * source reports.
     */
    private static final String DOCUMENTS = "pdf|docx?|xlsx?|csv|et|pptx?|dps|wps|txt|rtf|md|odt|ods|odp";
    private static final String ARCHIVES = "zip|rar|7z|tar|gz|tgz|bz2|xz|apk";

    final String id, name, mime, ext, path;
    final Uri uri;
    /**
     * size is in bytes, -1 when unknown; modified is in epoch milliseconds, 0 when unknown.
     */
    final long size, modified;

    Item(String id, Uri uri, String name, String mime, String path, long size, long modified) {
        this.id = id;
        this.uri = uri;
        this.name = name;
        int dot = name.lastIndexOf('.');
        ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        // A missing or generic type is guessed from the extension.
        String guess = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        this.mime = mime != null && !mime.isEmpty() && !"application/octet-stream".equals(mime)
                ? mime.toLowerCase(Locale.ROOT) : guess != null ? guess : "application/octet-stream";
        this.path = path;
        this.size = size;
        this.modified = modified;
    }

    /** 1 document, 2 image, 3 video, 4 audio, 5 archive, 6 other. */
    int category() {
        if (ext.matches(DOCUMENTS) || mime.startsWith("text/") || mime.equals("application/pdf")
                || mime.contains("msword") || mime.contains("officedocument")
                || mime.contains("ms-excel") || mime.contains("ms-powerpoint")) return 1;
        if (mime.startsWith("image/")) return 2;
        if (mime.startsWith("video/")) return 3;
        if (mime.startsWith("audio/")) return 4;
        if (ext.matches(ARCHIVES) || mime.contains("zip") || mime.contains("compressed")) return 5;
        return 6;
    }

    /**
     * True when the item fits the intent's type and, when EXTRA_MIME_TYPES is given, one of them.
     */
    boolean matches(String type, String[] mimeTypes) {
        if (!fits(type)) return false;
        if (mimeTypes == null || mimeTypes.length == 0) return true;
        for (String option : mimeTypes) {
            if (fits(option)) return true;
        }
        return false;
    }

    private boolean fits(String type) {
        // Null and */* take every type, image/* a family, anything else one exact type.
        if (type == null || type.equals("*/*")) return true;
        type = type.toLowerCase(Locale.ROOT);
        if (type.endsWith("/*")) return mime.startsWith(type.substring(0, type.length() - 1));
        return mime.equals(type);
    }
}
