/*
 * Starts system pickers, choosers and share or view intents for library items, then turns their
 * results into folder connections, imports and saved copies. Each request goes out with a code
 * (FOLDER, IMPORT, SAVE or INBOX), and result branches on that same code. Grant, copy and import
 * work runs on Library.IO, and done posts the outcome message and a refresh back to the UI thread.
 * save must run before its result arrives, because the item to copy is held in pending between the
 * two calls.
 */
package cn.obvedex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/** Hands files between the library, system pickers and other applications. */
final class FileActions {
    /**
     * Request codes that result matches against; INBOX differs from FOLDER in its retry prompt and
     * in passing true to FolderGrant.connect.
     */
    private static final int FOLDER = 1, IMPORT = 2, SAVE = 3, INBOX = 4;
    private final MainActivity activity;
    private final ContentResolver resolver;
    /**
     * Id of the item whose save picker is open; the SAVE branch of result reads it and clears it.
     */
    String pending;

    FileActions(MainActivity activity) {
        this.activity = activity;
        resolver = activity.getContentResolver();
    }

    /**
     * A request of 0 means no result is expected, which is how chooser uses it; a missing handler
     * or a refused start shows a message instead of propagating.
     */
    private void start(Intent intent, int request) {
        try {
            if (request == 0) activity.startActivity(intent);
            else activity.startActivityForResult(intent, request);
        } catch (ActivityNotFoundException | SecurityException ignored) {
            activity.message("没有找到可处理此操作的应用");
        }
    }

    void connect(String relativeHint) {
        start(PhonePickers.tree(relativeHint), FOLDER);
    }

    /**
     * Unlike connect, this targets one explorer component and calls startActivityForResult
     * directly, so a failure reopens the inbox prompt with a hint instead of showing the generic
     * message.
     */
    void inbox(ComponentName explorer) {
        try {
            Intent intent = PhonePickers.tree("Android/data/com.tencent.mobileqq/Tencent/QQfile_recv")
                    .setComponent(explorer);
            activity.startActivityForResult(intent, INBOX);
        } catch (ActivityNotFoundException | SecurityException ignored) {
            activity.connectInbox("这个选择器无法打开，请换一个入口。");
        }
    }

    /**
     * The busy state is shown before the work is queued; a SecurityException means the grant had
     * already lapsed, and both outcomes end in done, which refreshes the list.
     */
    void disconnect(Uri target) {
        activity.work(true);
        Library.IO.execute(() -> {
            try {
                FolderGrant.disconnect(activity, target);
                done("已断开连接");
            } catch (SecurityException ignored) {
                done("授权已失效");
            }
        });
    }

    void importPicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        start(intent, IMPORT);
    }

    void save(Item item) {
        pending = item.id;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType(item.mime).putExtra(Intent.EXTRA_TITLE, item.name);
        start(intent, SAVE);
    }

    /**
     * Null data means the picker was cancelled; only an INBOX cancel reopens the inbox prompt,
     * because that entry may not support direct access.
     */
    void result(int request, Intent data) {
        if (data == null) {
            if (request == INBOX) activity.connectInbox("未连接。若系统退回手机根目录，或 Android 下没有 data，当前入口可能不支持直连。");
            return;
        }
        Uri target = data.getData();
        if (request == IMPORT) importFiles(collect(data));
        else if (request == FOLDER || request == INBOX) {
            activity.work(true);
            Library.IO.execute(() -> {
                String problem = FolderGrant.connect(activity, target, request == INBOX);
                activity.runOnUiThread(() -> {
                    // The grant ran in the background, so the activity may be gone by now; the UI
                    // is skipped in that case.
                    if (activity.isDestroyed() || activity.isFinishing()) return;
                    if (problem != null && request == INBOX) activity.connectInbox(problem);
                    else activity.message(problem != null ? problem : request == INBOX ? "已连接 QQ 接收目录" : "已连接文件夹");
                });
            });
        } else if (request == SAVE && target != null && "content".equals(target.getScheme())
                && !"cn.obvedex.documents".equals(target.getAuthority())) {
            // Only content URIs from another provider reach this branch, so a copy is never
            // written into the app's own documents authority. pending is read and cleared on the
            // UI thread before the copy starts, so a later save can set its own id.
            String id = pending;
            pending = null;
            activity.work(true);
            Library.IO.execute(() -> {
                try {
                    Item item = Library.snapshot(activity).get(id);
                    // Fails when the item vanished after the picker opened, or when the
                    // destination is the item itself; throwing sends both cases to the failure
                    // message.
                    if (item == null || item.uri.equals(target)) throw new IllegalArgumentException();
                    Library.copy(resolver, item.uri, target);
                    done("副本已保存");
                } catch (Exception ignored) {
                    done("保存失败，请检查文件和剩余空间");
                }
            });
        }
    }

    /**
     * Only send, send-multiple and view intents are imported; any other action returns silently.
     */
    void incoming(Intent intent) {
        String action = intent.getAction();
        if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)
                && !Intent.ACTION_VIEW.equals(action)) return;
        ArrayList<Uri> uris = collect(intent);
        if (uris.isEmpty()) {
            activity.message("请选择其他应用中的文件");
            return;
        }
        importFiles(uris);
    }

    /**
     * The LinkedHashSet keeps first-seen order and drops a URI that appears in more than one
     * place. For example, an ACTION_SEND whose data, clip item and EXTRA_STREAM are all the same
     * URI yields a one-element list.
     */
    private ArrayList<Uri> collect(Intent intent) {
        LinkedHashSet<Uri> uris = new LinkedHashSet<>();
        if (intent.getData() != null) uris.add(intent.getData());
        ClipData clip = intent.getClipData();
        if (clip != null) for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            ArrayList<Uri> extra = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (extra != null) uris.addAll(extra);
        } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
            // A missing EXTRA_STREAM adds null here, and removeIf below drops it.
            uris.add(intent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
        // Keeps only content URIs and excludes the app's own documents provider, so its files are
        // not imported into itself.
        uris.removeIf(uri -> uri == null || !"content".equals(uri.getScheme())
                || "cn.obvedex.documents".equals(uri.getAuthority()));
        return new ArrayList<>(uris);
    }

    private void importFiles(ArrayList<Uri> uris) {
        if (uris.isEmpty()) {
            activity.message("请从其他来源选择文件");
            return;
        }
        // Only the dialog text depends on this check: API 29 and later name the Download
        // subfolder, and earlier versions name an app folder removed at uninstall.
        String folder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "Download/轻拿文件/" : "应用文件夹（卸载时会删除）";
        new AlertDialog.Builder(activity).setTitle("导入 " + uris.size() + " 个文件？")
                .setMessage("文件将复制到 " + folder + "，原文件会保留。")
                .setNegativeButton("取消", null).setPositiveButton("导入", (dialog, which) -> {
            activity.work(true);
            Library.IO.execute(() -> {
                int imported = 0;
                for (Uri uri : uris) {
                    // Each file is tried on its own, so one failure does not stop the rest; it
                    // only lowers the count. For example, 5 URIs with 2 exceptions report 3
                    // succeeded and 2 failed.
                    try { Library.importFile(activity, uri); imported++; } catch (Exception ignored) { }
                }
                done(imported == uris.size() ? "已导入 " + imported + " 个文件"
                        : "成功 " + imported + " 个，失败 "
                        + (uris.size() - imported) + " 个，请检查权限和空间");
            });
        }).show();
    }

    /**
     * Callers run on Library.IO, so the message and refresh are posted to the UI thread and
     * skipped once the activity is destroyed.
     */
    private void done(String message) {
        activity.runOnUiThread(() -> {
            if (activity.isDestroyed()) return;
            activity.message(message);
            activity.refresh();
        });
    }

    /**
     * Pairs the item's FileProvider URI with its name and MIME type; outgoing intents carry it as
     * ClipData so FLAG_GRANT_READ_URI_PERMISSION also covers these URIs.
     */
    private ClipData clipData(Item item) {
        return new ClipData(item.name, new String[] { item.mime },
                new ClipData.Item(FileProvider.uri(item)));
    }

    /**
     * When path is true, this copies the file path as text and falls back to the URI string;
     * otherwise it copies the file as a content URI.
     */
    void clip(Item item, boolean path) {
        activity.getSystemService(ClipboardManager.class).setPrimaryClip(path
                ? ClipData.newPlainText(item.name, item.path != null ? item.path : item.uri.toString())
                : clipData(item));
        // On API 33 and later, a text copy shows no message here; a file copy always shows one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || !path) {
            activity.message(path ? "已复制" : "文件已复制，可在支持的应用中粘贴");
        }
    }

    /**
     * Expects a non-empty selection. A single file also sets data and type, while several files
     * are returned only as clip items: the first one, then the rest in order.
     */
    void returnFiles(List<Item> selected) {
        Item first = selected.get(0);
        Intent result = new Intent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ClipData clip = clipData(first);
        if (selected.size() == 1) result.setDataAndType(FileProvider.uri(first), first.mime);
        for (int i = 1; i < selected.size(); i++) {
            clip.addItem(new ClipData.Item(FileProvider.uri(selected.get(i))));
        }
        result.setClipData(clip);
        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
    }

    void share(Item item) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType(item.mime)
                .putExtra(Intent.EXTRA_STREAM, FileProvider.uri(item))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setClipData(clipData(item));
        chooser(intent, "分享文件");
    }

    void open(Item item) {
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(FileProvider.uri(item), item.mime)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        chooser(intent, "打开文件");
    }

    /**
     * Removes this app from the chooser, so an item cannot be opened or shared back into it.
     */
    private void chooser(Intent target, String title) {
        Intent chooser = Intent.createChooser(target, title).putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS,
                new ComponentName[] { activity.getComponentName() });
        start(chooser, 0);
    }
}
