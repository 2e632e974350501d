/*
 * Drives MainActivity under Robolectric as a user would, then checks the screen, toasts, dialogs
 * and files on disk. Each test begins in install, which gives Host fresh storage and media
 * folders. It then launches the activity with an intent, taps texts, picks dialog options and
 * answers system pickers through Host. After each step the helpers call Host.settle on Library.IO,
 * so background work and its main-thread posts finish before the next assertion. The helpers share
 * the current controller and activity. So launch must come before any tap, choose, answer or list
 * query, and a second launch replaces both.
 */
package cn.obvedex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import host.Host;
import host.SharedStorage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each job run from the app's start, with the storage stand-ins as the phone's providers. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * These are the flags a folder picker's answer carries, letting the app read the tree and keep
     * that grant. The deletion tests add the write flag on top of these.
     */
    private static final int GRANT = Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION;
    /**
     * Each test gets its own empty directories, removed afterwards, so files from one test never
     * reach another.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    /**
     * storage is the shared-storage root served by SharedStorage, and media holds MediaStore's
     * files. received sits under storage, but install does not create it; file() creates it when
     * writing into it.
     */
    private File storage, media, received;
    private ActivityController<MainActivity> app;
    private MainActivity activity;

    /**
     * The providers are registered over the new folders before any launch, because the activity
     * resolves every URI through them.
     */
    @Before public void install() throws IOException {
        storage = temp.newFolder("storage");
        media = temp.newFolder("media");
        Host.install(storage, media);
        received = new File(storage, "收到");
    }

    /**
     * Writes text as UTF-8, creating missing parent folders, and sets the modification time in
     * milliseconds. Tests pick small distinct times such as 1_000 and 3_000 so the newest-first
     * order is fixed.
     */
    private File file(File folder, String name, String text, long modified) throws IOException {
        File file = new File(folder, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        file.setLastModified(modified);
        return file;
    }

    /**
     * setup runs create, start and resume. Settling afterwards lets the first scan on Library.IO
     * finish, so the list is filled before the test reads it.
     */
    private MainActivity launch(Intent intent) {
        app = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = app.get();
        Host.settle(Library.IO);
        return activity;
    }

    private View screen() {
        return activity.getWindow().getDecorView();
    }

    /**
     * tap, choose and answer each settle after the host step, because a click usually starts
     * background work whose result is posted back to the main thread.
     */
    private void tap(String text) {
        Host.tap(screen(), text);
        Host.settle(Library.IO);
    }

    private void choose(String text) {
        Host.choose(text);
        Host.settle(Library.IO);
    }

    private void answer(Uri picked, int flags) {
        Host.answer(app, picked, flags);
        Host.settle(Library.IO);
    }

    /** Launches the app and connects folder as the user does, through 自选文件夹. */
    private void connect(File folder) {
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // The folder comes in as it does for a user: the sources sheet, the 自选文件夹 option, then the
        // picker's answer with GRANT.
        tap("文件来源");
        choose("自选文件夹");
        answer(Host.tree(folder), GRANT);
    }

    /**
     * Clicks a button, such as AlertDialog.BUTTON_POSITIVE, of the most recently shown dialog, so
     * it must follow the step that opened that dialog.
     */
    private void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Host.settle(Library.IO);
    }

    /**
     * Searches depth first for the first view of the type that is itself VISIBLE. A hidden match
     * is skipped, but its children are still searched, and the visibility of ancestors is not
     * checked.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) return type.cast(view);
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Collects every non-empty text in depth-first order, hidden views included, so the indexes
     * row() yields follow the order of the row layout's text views.
     */
    private static void texts(View view, List<String> out) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /**
     * Prefers a visible grid over a list, so the same helpers read the thumbnail view once 查看
     * switches to it. Returns null when neither is visible.
     */
    private AbsListView shown() {
        AbsListView view = find(screen(), GridView.class);
        return view != null ? view : find(screen(), ListView.class);
    }

    /** The names of the shown rows or tiles, in screen order. */
    private List<String> names() {
        // Gives an empty list when nothing is shown or there is no adapter, and casts each adapter
        // item to Item.
        List<String> names = new ArrayList<>();
        AbsListView view = shown();
        ListAdapter adapter = view == null ? null : view.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) names.add(((Item) adapter.getItem(i)).name);
        return names;
    }

    /**
     * Binds a fresh row with a null convert view, so its texts come from the adapter's current
     * data and not from a recycled view.
     */
    private List<String> row(int position) {
        List<String> out = new ArrayList<>();
        texts(shown().getAdapter().getView(position, null, shown()), out);
        return out;
    }

    /**
     * A long press calls the listener directly with a null view and the position as id. A plain
     * click goes through performItemClick, which also passes the position as id.
     */
    private void click(int position, boolean longPress) {
        AbsListView view = shown();
        if (longPress) {
            view.getOnItemLongClickListener().onItemLongClick(view, null, position, position);
        } else {
            view.performItemClick(null, position, position);
        }
        Host.settle(Library.IO);
    }

    /**
     * Reads the whole stream through the activity's resolver and decodes it as UTF-8. This checks
     * that a caller can actually open the URI, not just that it is well formed.
     */
    private String read(Uri uri) throws IOException {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Imported copies land in media/Download/轻拿文件, because MediaProvider stores each row at base
     * plus its relative path. A missing folder gives an empty array instead of null.
     */
    private File[] copies() {
        File[] copies = new File(media, "Download/轻拿文件").listFiles();
        return copies != null ? copies : new File[0];
    }

    /**
     * Builds the share intent another app would send, pointing at the file through its
     * SharedStorage document URI.
     */
    private Intent send(File file) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM,
                DocumentsContract.buildDocumentUri(SharedStorage.AUTHORITY, SharedStorage.id(file)));
    }

    /**
     * "pdf-bytes" is 9 UTF-8 bytes, which gives the "9 B" start of the detail text. The photo in a
     * subfolder is still listed, with category 2 and a path under the external storage directory.
     */
    @Test public void connectedFolderListsEveryFileWithItsDetails() throws IOException {
        file(received, "报告.pdf", "pdf-bytes", 1_700_000_000_000L);
        file(received, "图片/照片.jpg", "jpeg", 1_600_000_000_000L);
        connect(received);
        assertEquals("已连接文件夹", ShadowToast.getTextOfLatestToast());
        assertEquals("共 2 个文件", ((TextView) Host.find(screen(), "共 2 个文件")).getText().toString());
        assertEquals(Arrays.asList("报告.pdf", "照片.jpg"), names());
        List<String> first = row(0);
        assertEquals("报告.pdf", first.get(1));
        assertTrue(first.get(2), first.get(2).startsWith("9 B · 2023/11/"));
        Item photo = (Item) shown().getAdapter().getItem(1);
        assertEquals(2, photo.category());
        assertEquals(new File(android.os.Environment.getExternalStorageDirectory(), "收到/图片/照片.jpg").getPath(),
                photo.path);
    }

    /**
     * Newest first sorts the times 4_000, 3_000, 2_000, 1_000, giving d, b, c, A. Size sort goes
     * from most bytes down, 8, 4, 2, 1, giving b, c, d, A. The search text ZIP is expected to find
     * d.zip regardless of case. A search with no match shows the clear-filter notice.
     */
    @Test public void chipsSearchAndSortChooseTheRows() throws IOException {
        file(received, "b.txt", "12345678", 3_000);
        file(received, "A.txt", "1", 1_000);
        file(received, "c.mp3", "1234", 2_000);
        file(received, "d.zip", "12", 4_000);
        connect(received);
        assertEquals(Arrays.asList("d.zip", "b.txt", "c.mp3", "A.txt"), names());
        tap("文档");
        assertEquals(Arrays.asList("b.txt", "A.txt"), names());
        tap("音频");
        assertEquals(Arrays.asList("c.mp3"), names());
        tap("全部");
        tap("最新优先");
        choose("名称排序");
        assertEquals(Arrays.asList("A.txt", "b.txt", "c.mp3", "d.zip"), names());
        tap("名称排序");
        choose("大小排序");
        assertEquals(Arrays.asList("b.txt", "c.mp3", "d.zip", "A.txt"), names());
        find(screen(), EditText.class).setText("ZIP");
        Host.settle(Library.IO);
        assertEquals(Arrays.asList("d.zip"), names());
        assertEquals("找到 1 个文件", ((TextView) Host.find(screen(), "找到 1 个文件")).getText().toString());
        find(screen(), EditText.class).setText("nothing");
        assertTrue(Host.find(screen(), "没有匹配的文件\n点此清除筛选").isShown());
    }

    /**
     * The sent file is copied into the download folder with its name and bytes. The listed copy
     * has a null path, unlike files from a connected folder.
     */
    @Test public void sentFileIsImportedIntoDownloadAndListed() throws IOException {
        File sent = file(storage, "Tencent/合同.txt", "合同内容", 1_000);
        launch(send(sent));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("已导入 1 个文件", ShadowToast.getTextOfLatestToast());
        assertEquals(1, copies().length);
        assertEquals("合同.txt", copies()[0].getName());
        assertEquals("合同内容", new String(Files.readAllBytes(copies()[0].toPath()), StandardCharsets.UTF_8));
        assertEquals(Arrays.asList("合同.txt"), names());
        assertNull(((Item) shown().getAdapter().getItem(0)).path);
    }

    /**
     * Deleting the file after its URI is built makes the read fail during import. The test then
     * expects no copy on disk and an empty scan, so a failed import must not leave a row or file
     * behind.
     */
    @Test public void failedImportLeavesNoCopy() throws IOException {
        File sent = file(storage, "gone.txt", "x", 1_000);
        Intent intent = send(sent);
        sent.delete();
        launch(intent);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("成功 0 个，失败 1 个，请检查权限和空间", ShadowToast.getTextOfLatestToast());
        assertEquals(0, copies().length);
        assertTrue(Library.scan(activity).isEmpty());
    }

    /**
     * The picker's answer for 另存为… is the document URI of an existing empty file, given with no
     * grant flags. The original's bytes must end up in that file.
     */
    @Test public void saveAsWritesACopy() throws IOException {
        file(received, "notes.txt", "原文", 1_000);
        connect(received);
        click(0, false);
        choose("另存为…");
        File target = file(storage, "Documents/notes.txt", "", 0);
        answer(DocumentsContract.buildDocumentUri(SharedStorage.AUTHORITY, SharedStorage.id(target)), 0);
        assertEquals("副本已保存", ShadowToast.getTextOfLatestToast());
        assertEquals("原文", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Before the refresh the notice already exists in the layout but is hidden. Once the connected
     * folder is gone, a refresh counts one failure and shows the notice.
     */
    @Test public void unreadableFolderShowsTheNotice() throws IOException {
        file(received, "a.txt", "a", 1_000);
        connect(received);
        View notice = Host.find(screen(), "部分文件夹无法读取，点此检查授权");
        assertFalse(notice.isShown());
        new File(received, "a.txt").delete();
        received.delete();
        tap("刷新");
        assertTrue(notice.isShown());
        assertEquals(1, Library.failures);
    }

    /**
     * A tree for an unrelated folder keeps the receive dialog on its not-connected text and saves
     * no folder. A tree at the QQ app's data folder is accepted, and only the file under
     * Tencent/QQfile_recv is listed, not cache/skip.txt.
     */
    @Test public void inboxAcceptsQqFileRecvOrATreeAboveItAndRefusesOthers() throws IOException {
        File qq = new File(storage, "Android/data/com.tencent.mobileqq");
        file(qq, "Tencent/QQfile_recv/收到.doc", "doc", 1_000);
        file(qq, "cache/skip.txt", "no", 1_000);
        file(storage, "Other/x.txt", "x", 1_000);
        launch(new Intent(Intent.ACTION_MAIN));
        tap("连接 QQ 接收目录");
        choose("尝试系统授权");
        answer(Host.tree(new File(storage, "Other")), GRANT);
        assertTrue(Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "未连接接收目录") != null);
        assertTrue(Library.folders(activity).isEmpty());
        choose("尝试系统授权");
        answer(Host.tree(qq), GRANT);
        assertEquals("已连接 QQ 接收目录", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("收到.doc"), names());
        tap("文件来源");
        assertTrue(Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                "QQ 接收目录 · Android/data/com.tencent.mobileqq") != null);
    }

    /**
     * Disconnecting removes the folder from Library.folders but leaves the directory on disk, and
     * the empty-state text shows again.
     */
    @Test public void sourcesSheetNamesTheFolderAndDisconnectRemovesIt() throws IOException {
        file(received, "a.txt", "a", 1_000);
        connect(received);
        tap("文件来源");
        choose("收到");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("已断开连接", ShadowToast.getTextOfLatestToast());
        assertTrue(Library.folders(activity).isEmpty());
        assertTrue(received.exists());
        assertTrue(Host.find(screen(), "QQ 文件，一处找齐").isShown());
    }

    /**
     * The read grant is released while the confirm dialog is open, so the disconnect finds the
     * grant already gone and the toast reports it.
     */
    @Test public void disconnectingALapsedGrantSaysSo() throws IOException {
        connect(received);
        tap("文件来源");
        choose("收到");
        activity.getContentResolver().releasePersistableUriPermission(Host.tree(received),
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("授权已失效", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A single pick finishes the activity with one URI of the app's own documents authority. That
     * URI's type, bytes, DISPLAY_NAME and SIZE must all come through the resolver, with a size of
     * 3 for "AAA".
     */
    @Test public void pickerReturnsReadableUrisForOneOrSeveralFiles() throws IOException {
        file(received, "a.txt", "AAA", 2_000);
        file(received, "b.pdf", "BB", 1_000);
        connect(received);
        launch(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE));
        click(0, false);
        Intent one = shadowOf(activity).getResultIntent();
        assertTrue(activity.isFinishing());
        assertEquals("cn.obvedex.documents", one.getData().getAuthority());
        assertEquals("text/plain", activity.getContentResolver().getType(one.getData()));
        assertEquals("AAA", read(one.getData()));
        try (Cursor cursor = activity.getContentResolver().query(one.getData(), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("a.txt", cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(3, cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        // Each launch replaces app and activity, so later clicks and reads act on the new picker
        // screen. Only the pdf file passes the application/pdf type.
        launch(new Intent(Intent.ACTION_GET_CONTENT).setType("application/pdf"));
        assertEquals(Arrays.asList("b.pdf"), names());
        launch(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        click(0, false);
        click(1, false);
        tap("完成（2）");
        Intent several = shadowOf(activity).getResultIntent();
        assertNull(several.getData());
        assertEquals(2, several.getClipData().getItemCount());
        // Multiple selection returns two ClipData items and no data URI. The TreeSet sorts the two
        // contents, so the check does not depend on the order of the items.
        assertEquals("AAA BB", String.join(" ", new java.util.TreeSet<>(Arrays.asList(
                read(several.getClipData().getItemAt(0).getUri()), read(several.getClipData().getItemAt(1).getUri())))));
    }

    /**
     * Share and open start intents that carry the real one in EXTRA_INTENT. All three actions must
     * hand on the same FileProvider URI, and that URI must stay readable.
     */
    @Test public void shareOpenAndCopyHandOnTheFileUri() throws IOException {
        file(received, "a.txt", "AAA", 1_000);
        connect(received);
        Uri uri = FileProvider.uri((Item) shown().getAdapter().getItem(0));
        click(0, false);
        choose("分享");
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(uri, shared.getParcelableExtra(Intent.EXTRA_STREAM));
        click(0, false);
        choose("用其他应用打开");
        Intent opened = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(uri, opened.getData());
        click(0, false);
        choose("复制文件");
        assertEquals(uri, activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getUri());
        assertEquals("AAA", read(uri));
    }

    /**
     * The 图片 chip keeps a.jpg and b.png, newest first. After a long press on position 1, its
     * freshly bound tile says 已选中, the other says 未选中, and the delete button counts one.
     */
    @Test public void gridShowsTilesAndTheirChecksWhileSelecting() throws IOException {
        file(received, "a.jpg", "a", 2_000);
        file(received, "b.png", "b", 1_000);
        file(received, "c.txt", "c", 3_000);
        connect(received);
        tap("图片");
        tap("查看");
        choose("中等缩略图");
        assertTrue(shown() instanceof GridView);
        assertEquals(Arrays.asList("a.jpg", "b.png"), names());
        assertTrue(row(0).contains("a.jpg"));
        click(1, true);
        assertTrue(Host.find(shown().getAdapter().getView(1, null, shown()), "已选中") != null);
        assertTrue(Host.find(shown().getAdapter().getView(0, null, shown()), "未选中") != null);
        assertTrue(Host.find(screen(), "删除（1）").isShown());
    }

    /**
     * Metadata is registered for the item's own URI, so the retriever reports 125000 ms. That is
     * 125 s, or 2 min 5 s, shown as 02:05. The tile fills this in asynchronously, so the loop
     * polls up to 100 times at 50 ms each, idling the main looper between tries.
     */
    @Test public void videoTileShowsItsDuration() throws Exception {
        file(received, "v.mp4", "v", 1_000);
        connect(received);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(activity,
                ((Item) shown().getAdapter().getItem(0)).uri), MediaMetadataRetriever.METADATA_KEY_DURATION, "125000");
        tap("视频");
        tap("查看");
        choose("中等缩略图");
        View tile = shown().getAdapter().getView(0, null, shown());
        for (int i = 0; i < 100 && Host.find(tile, "02:05") == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(View.VISIBLE, Host.find(tile, "02:05").getVisibility());
    }

    /**
     * The list holds the imported copy and the original from the connected folder. Deleting takes
     * three steps: press the positive button, answer the picker with write access added, then
     * press the positive button again. After that, both the original and the copy are gone.
     */
    @Test public void deletionAsksForWriteAccessThenRemovesTheOriginalAndTheCopy() throws IOException {
        File original = file(received, "a.txt", "a", 1_000);
        launch(send(file(storage, "b.txt", "b", 1_000)));
        press(AlertDialog.BUTTON_POSITIVE);
        tap("文件来源");
        choose("自选文件夹");
        answer(Host.tree(received), GRANT);
        assertEquals(2, names().size());
        tap("多选");
        click(0, false);
        click(1, false);
        tap("删除（2）");
        press(AlertDialog.BUTTON_POSITIVE);
        answer(Host.tree(received), GRANT | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("已删除 2 个文件", ShadowToast.getTextOfLatestToast());
        assertFalse(original.exists());
        assertEquals(0, copies().length);
        assertTrue(names().isEmpty());
    }

    /**
     * The file gets new content and time 2_000 after it was listed and after write access was
     * granted. The last step must therefore keep it and report zero deleted, one kept.
     */
    @Test public void deletionLeavesAFileThatChangedAfterItWasListed() throws IOException {
        File original = file(received, "a.txt", "a", 1_000);
        connect(received);
        tap("多选");
        click(0, false);
        tap("删除（1）");
        press(AlertDialog.BUTTON_POSITIVE);
        answer(Host.tree(received), GRANT | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        file(received, "a.txt", "changed", 2_000);
        press(AlertDialog.BUTTON_POSITIVE);
        AlertDialog report = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("已删除 0 个，未删除 1 个", shadowOf(report).getTitle().toString());
        assertTrue(original.exists());
    }
}
