/*
 * Deletes selected library items after the user confirms, removing originals through their
 * document provider and imported copies through the file system or media store. request first
 * checks that each original's folder tree holds a persisted write grant; if one is missing,
 * authorize opens the tree picker, and authorized re-runs request once the grant is taken. confirm
 * lists originals and copies, then delete rescans the library on Library.IO and skips any item
 * that changed since it was selected. requested, pending and deleting keep a second flow from
 * starting while one is in progress.
 */
package cn.obvedex;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Completes confirmed deletion for both original folder documents and imported copies. */
final class FileDeletion {
    /**
     * Request code for the write-grant picker; its result is handled by authorized.
     */
    static final int REQUEST_WRITE = 5;
    private final MainActivity activity;
    /**
     * The tree awaiting a write grant and the selection to resume with; both are set only after
     * the picker starts and cleared at the top of authorized.
     */
    private Uri requested;
    private List<Item> pending;
    /**
     * True from the start of a delete until its outcome reaches the UI thread.
     */
    private boolean deleting;

    FileDeletion(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns the root tree URI for an item inside a granted folder, or null for an imported copy;
     * the rest of the class uses this null to tell copies from originals.
     */
    private static Uri treeOf(Item item) {
        Uri uri = item.uri;
        if (!DocumentsContract.isTreeUri(uri)) return null;
        String id = DocumentsContract.getTreeDocumentId(uri);
        return DocumentsContract.buildTreeDocumentUri(uri.getAuthority(), id);
    }

    void request(List<Item> selected) {
        // Ignores the call while a delete is running or a grant is pending.
        if (selected.isEmpty() || deleting || requested != null) return;
        Set<Uri> writable = new HashSet<>();
        for (UriPermission permission : activity.getContentResolver().getPersistedUriPermissions()) {
            if (permission.isWritePermission()) writable.add(permission.getUri());
        }
        // Stops at the first item whose tree lacks a persisted write grant and asks for that one.
        // After the grant, request runs again and reaches the next such tree, so several folders
        // are granted one at a time.
        for (Item item : selected) {
            Uri tree = treeOf(item);
            if (tree == null || writable.contains(tree)) continue;
            new AlertDialog.Builder(activity).setTitle("需要文件夹写入权限")
                    .setMessage("请重新选择以下文件夹并允许访问。授权后仍需确认删除。\n\n"
                            + Library.folderName(tree)).setNegativeButton("取消", null)
                    .setPositiveButton("去授权", (dialog, which) -> authorize(tree, selected)).show();
            return;
        }
        confirm(selected);
    }

    private void authorize(Uri tree, List<Item> selected) {
        String id = DocumentsContract.getTreeDocumentId(tree);
        Uri initial = DocumentsContract.buildDocumentUriUsingTree(tree, id);
        // Opens the tree picker at the same folder and asks for write access.
        Intent intent = PhonePickers.tree(null).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                .putExtra(DocumentsContract.EXTRA_INITIAL_URI, initial);
        try {
            activity.startActivityForResult(intent, REQUEST_WRITE);
            // These are set only after the start succeeds, so a failed start leaves no pending
            // state to block later requests.
            requested = tree;
            pending = selected;
        } catch (ActivityNotFoundException | SecurityException ignored) {
            activity.message("无法打开系统授权页面，未删除文件");
        }
    }

    void authorized(Intent result) {
        Uri tree = requested;
        List<Item> selected = pending;
        requested = null;
        pending = null;
        // State is cleared before any check, so a cancelled or mismatched result never leaves
        // request blocked.
        if (result == null) return;
        if (tree == null || selected == null) {
            activity.message("请重新选择要删除的文件");
            return;
        }
        // The user may pick a different folder; only the exact tree that was requested counts.
        if (!tree.equals(result.getData())) {
            activity.message("选择的文件夹与原目录不一致，未删除文件");
            return;
        }
        ContentResolver resolver = activity.getContentResolver();
        try {
            int needed = Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
            // Throwing here sends a result without the write flag to the no-permission message
            // below.
            if ((result.getFlags() & needed) == 0) throw new SecurityException();
            resolver.takePersistableUriPermission(tree, needed);
            // Restarts request only when the persisted grant for this tree holds both read and
            // write, so the tree now passes request's check.
            for (UriPermission permission : resolver.getPersistedUriPermissions()) {
                if (tree.equals(permission.getUri()) && permission.isReadPermission()
                        && permission.isWritePermission()) {
                    request(selected);
                    return;
                }
            }
        } catch (SecurityException ignored) { }
        activity.message("没有获得写入权限，未删除文件");
    }

    private void confirm(List<Item> selected) {
        StringBuilder details = new StringBuilder();
        int original = 0;
        for (Item item : selected) {
            boolean live = treeOf(item) != null;
            if (live) original++;
            details.append("\n\n").append(live ? "原文件 · " : "导入副本 · ").append(item.name);
            // Originals show their path, or their URI when no path is known.
            if (live) details.append("\n").append(item.path == null ? item.uri : item.path);
        }
        // For example, 3 selected with 2 originals reads as deleting 2 original files plus 1
        // imported copy; with 0 originals, only copies are deleted and the originals stay.
        String scope = original == 0 ? "只删除导入的副本，原文件会保留。"
                : "将从所在文件夹删除 " + original + " 个原文件。"
                + (original == selected.size() ? "" : "另有 "
                + (selected.size() - original) + " 个导入副本也会删除。");
        new AlertDialog.Builder(activity).setTitle("删除 " + selected.size() + " 个文件？")
                .setMessage(scope + "轻拿文件无法恢复已删除的内容。" + details)
                .setNegativeButton("取消", null).setPositiveButton("确认删除", (dialog, which) -> delete(selected))
                .show().getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Ui.RED);
    }

    private void delete(List<Item> selected) {
        if (deleting) return;
        deleting = true;
        activity.work(true);
        Context context = activity.getApplicationContext();
        Library.IO.execute(() -> {
            // Each confirmed item is compared by uri, name, size and modified time against a fresh
            // scan, so a file changed or replaced after the dialog is left alone and reported.
            Map<String, Item> current = Library.scan(context);
            List<String> failed = new ArrayList<>();
            for (Item expected : selected) {
                Item latest = current.get(expected.id);
                if (latest == null || !latest.uri.equals(expected.uri)
                        || !latest.name.equals(expected.name)
                        || latest.size != expected.size
                        || latest.modified != expected.modified) {
                    failed.add(expected.name + "（文件已变更或移走）");
                    continue;
                }
                try {
                    if (!remove(context, latest)) {
                        failed.add(latest.name + "（来源不支持删除）");
                    }
                } catch (IOException | RuntimeException ignored) {
                    failed.add(latest.name + "（文件不可用或权限不足）");
                }
            }
            // Each failure adds exactly one entry, so this difference is the number removed.
            int succeeded = selected.size() - failed.size();
            activity.runOnUiThread(() -> {
                // Cleared before the lifecycle check, so a later delete is not blocked even when
                // the activity is finishing.
                deleting = false;
                if (activity.isFinishing() || activity.isDestroyed()) return;
                activity.afterDelete();
                if (failed.isEmpty()) {
                    activity.message("已删除 " + succeeded + " 个文件");
                    return;
                }
                new AlertDialog.Builder(activity)
                        .setTitle("已删除 " + succeeded + " 个，未删除 " + failed.size() + " 个")
                        .setMessage(String.join("\n", failed))
                        .setPositiveButton("知道了", null).show();
            });
        });
    }

    /**
     * Returns false instead of throwing when the source does not support deletion.
     */
    private static boolean remove(Context context, Item item) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = item.uri;
        if (treeOf(item) != null) {
            try (Cursor cursor = resolver.query(uri,
                    new String[] { Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS,
                            Document.COLUMN_DOCUMENT_ID }, null, null, null)) {
                // Refuses directories, documents without FLAG_SUPPORTS_DELETE, and any row whose
                // document id differs from the URI's, so only the single file named by the URI is
                // deleted.
                if (cursor == null || !cursor.moveToFirst() || cursor.isNull(0)
                        || Document.MIME_TYPE_DIR.equals(cursor.getString(0))
                        || (cursor.getInt(1) & Document.FLAG_SUPPORTS_DELETE) == 0
                        || !DocumentsContract.getDocumentId(uri).equals(
                        cursor.getString(2))) return false;
            }
            return DocumentsContract.deleteDocument(resolver, uri);
        }
        // Imported copies stored as files are deleted directly; a null path throws and is reported
        // as unavailable.
        if ("file".equals(uri.getScheme())) {
            File file = new File(item.path);
            return file.isFile() && file.delete();
        }
        // Any other item is deleted only when it is a media store URI and exactly one row is
        // removed; every other source returns false.
        return "media".equals(uri.getAuthority()) && resolver.delete(uri, null, null) == 1;
    }
}
