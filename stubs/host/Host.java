/*
 * The host's part under Robolectric, shared by the start and the tests: it registers the storage
 * stand-ins over real directories, waits for the app's background work and its posts to the main
 * thread, taps what a user taps, and answers the system folder picker as a phone would.
 */
package host;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

public final class Host {
    private Host() { }

    /** Serves storage as the shared-storage root and keeps MediaStore's files under media. */
    public static void install(File storage, File media) {
        SharedStorage.base = storage;
        MediaProvider.base = media;
        register(new Documents(register(new SharedStorage(), SharedStorage.AUTHORITY)), SharedStorage.AUTHORITY);
        register(new MediaProvider(), MediaProvider.AUTHORITY);
    }

    private static <T extends ContentProvider> T register(T provider, String authority) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        provider.attachInfo(RuntimeEnvironment.getApplication(), info);
        ShadowContentResolver.registerProviderInternal(authority, provider);
        return provider;
    }

    /**
     * Hands the resolver's calls to a DocumentsProvider as a phone's resolver does: Robolectric's
     * resolver calls the old query form, which a DocumentsProvider refuses.
     */
    private static final class Documents extends ContentProvider {
        private final DocumentsProvider provider;

        Documents(DocumentsProvider provider) {
            this.provider = provider;
        }

        @Override public boolean onCreate() {
            return true;
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return provider.query(uri, projection, new Bundle(), null);
        }

        @Override public String getType(Uri uri) {
            return provider.getType(uri);
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return provider.openFile(uri, mode);
        }

        @Override public Bundle call(String method, String arg, Bundle extras) {
            return provider.call(method, arg, extras);
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException();
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }

        @Override public int delete(Uri uri, String selection, String[] args) {
            return provider.delete(uri, selection, args);
        }
    }

    /** The tree URI the folder picker returns for a directory under the storage root. */
    public static Uri tree(File folder) {
        return DocumentsContract.buildTreeDocumentUri(SharedStorage.AUTHORITY, SharedStorage.id(folder));
    }

    /** Runs the app's queued background work and main-thread posts until both are quiet. */
    public static void settle(Executor io) {
        for (int round = 0; round < 6; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            CountDownLatch done = new CountDownLatch(1);
            io.execute(done::countDown);
            try {
                done.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view whose text or description is exactly text, searched depth first. */
    public static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (text.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the view showing text, or its nearest clickable parent. */
    public static void tap(View root, String text) {
        View view = find(root, text);
        if (view == null) throw new AssertionError("没有找到：" + text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps an option of the sheet or dialog on top. */
    public static void choose(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        tap(dialog.getWindow().getDecorView(), text);
    }

    /**
     * Answers the activity's last request for a result as the picker would, with grant flags: the
     * activity stops while the picker is on top and gets the answer as it comes back.
     */
    public static Intent answer(ActivityController<? extends Activity> screen, Uri picked, int flags) {
        Activity activity = screen.get();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        screen.pause().stop().restart();
        Intent data = picked == null ? null : new Intent().setData(picked).addFlags(flags);
        shadowOf(activity).receiveResult(request, picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        screen.resume();
        return request;
    }
}
