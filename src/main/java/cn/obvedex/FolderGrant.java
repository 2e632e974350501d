/*
 * Takes, names and releases the persisted tree grants that make up the connected folders. A tree
 * connected as the QQ inbox is remembered in the "inbox" preferences, keyed by the tree string,
 * so Library.scan lists only what lies under QQfile_recv and MainActivity.refresh polls it. All
 * work here may block, so callers run connect and disconnect on Library.IO.
 */
package cn.obvedex;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.IOException;

/** Connects and disconnects folders picked through the system tree picker. */
final class FolderGrant {
    private FolderGrant() { }

    private static SharedPreferences marks(Context context) {
        return context.getSharedPreferences("inbox", Context.MODE_PRIVATE);
    }

    /** The persisted grant flags held on a tree, 0 when none. */
    private static int held(ContentResolver resolver, Uri tree) {
        for (UriPermission permission : resolver.getPersistedUriPermissions()) {
            if (!tree.equals(permission.getUri())) continue;
            return (permission.isReadPermission() ? Intent.FLAG_GRANT_READ_URI_PERMISSION : 0)
                    | (permission.isWritePermission() ? Intent.FLAG_GRANT_WRITE_URI_PERMISSION : 0);
        }
        return 0;
    }

    /**
     * Takes the read grant on a picked tree; returns null when connected, else the problem to show.
     * An inbox that neither is nor holds QQfile_recv keeps no grant that it did not hold before.
     */
    static String connect(Context context, Uri tree, boolean inbox) {
        if (tree == null || !DocumentsContract.isTreeUri(tree)) return "没有选择文件夹";
        ContentResolver resolver = context.getContentResolver();
        boolean before = held(resolver, tree) != 0;
        try {
            resolver.takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException ignored) {
            return "没有获得文件夹访问权限，请重新选择";
        }
        if (inbox) {
            String problem = null;
            try {
                if (Library.inboxes(resolver, tree).isEmpty()) {
                    problem = "所选文件夹不是 " + Library.INBOX + "，也不包含它。请选择 QQfile_recv，"
                            + "或它所在的 com.tencent.mobileqq 文件夹。";
                }
            } catch (IOException | RuntimeException ignored) {
                problem = "无法读取所选文件夹，请重新选择";
            }
            if (problem != null) {
                if (!before) resolver.releasePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                return problem;
            }
            marks(context).edit().putBoolean(tree.toString(), true).apply();
        } else {
            marks(context).edit().remove(tree.toString()).apply();
        }
        return null;
    }

    static boolean isInbox(Context context, Uri tree) {
        return marks(context).getBoolean(tree.toString(), false);
    }

    static String title(Context context, Uri tree) {
        String name = Library.folderName(tree);
        return isInbox(context, tree) ? "QQ 接收目录 · " + name : name;
    }

    /** Releases the read and any write grant on a tree; throws when none is held any more. */
    static void disconnect(Context context, Uri tree) {
        marks(context).edit().remove(tree.toString()).apply();
        ContentResolver resolver = context.getContentResolver();
        int flags = held(resolver, tree);
        if (flags == 0) throw new SecurityException("没有 " + tree + " 的授权");
        resolver.releasePersistableUriPermission(tree, flags);
    }
}
