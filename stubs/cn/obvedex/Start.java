/*
 * The start: launches the app in Robolectric, its host here, as the launcher does, connects the
 * folder given by -Dfolder the way the app asks for it (文件来源, 自选文件夹, then the folder
 * picker's answer with that folder's tree URI) and prints what the screen then shows. Run it with
 * mvn -q test -Dtest=Start -Dfolder=DIR. It does the host's part only; the listing is the app's.
 */
package cn.obvedex;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        File folder = new File(System.getProperty("folder", ".")).getCanonicalFile();
        Host.install(folder.getParentFile(), Files.createTempDirectory("media").toFile());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = app.get();
        Host.settle(Library.IO);
        View screen = activity.getWindow().getDecorView();
        Host.tap(screen, "文件来源");
        Host.choose("自选文件夹");
        Host.answer(app, Host.tree(folder), Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        Host.settle(Library.IO);
        List<String> shown = new ArrayList<>();
        texts(screen, shown);
        System.out.println(String.join("\n", shown));
        ListView list = find(screen);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<String> row = new ArrayList<>();
            texts(list.getAdapter().getView(i, null, list), row);
            System.out.println("  " + String.join("  ", row.subList(1, row.size())));
        }
    }

    /** The texts of the shown views, outside the list, in screen order. */
    private static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup && !(view instanceof ListView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static ListView find(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
