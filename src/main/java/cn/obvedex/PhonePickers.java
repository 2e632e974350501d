/*
 * Finds the folder pickers this phone offers: every activity answering ACTION_OPEN_DOCUMENT_TREE,
 * labelled as PackageManager names it. family is the phone's maker, told by Build.MANUFACTURER;
 * its own file manager, when it answers the tree intent, is the preferred picker, because makers'
 * pickers differ in how far into Android/data they let the user go.
 */
package cn.obvedex;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** The system folder pickers and the intent that opens them. */
final class PhonePickers {
    /** A phone maker: the label shown to the user, its brand names and its pickers' packages. */
    static final class Family {
        private static final Family[] KNOWN = {
                new Family("小米", "xiaomi|redmi|poco", "com.android.fileexplorer|com.mi.android.globalfileexplorer"),
                new Family("华为", "huawei|honor", "com.huawei.hidisk|com.hihonor.filemanager"),
                new Family("OPPO", "oppo|realme|oneplus", "com.coloros.filemanager|com.oneplus.filemanager"),
                new Family("vivo", "vivo|iqoo", "com.android.filemanager"),
                new Family("三星", "samsung", "com.sec.android.app.myfiles"),
        };
        private static final Family SYSTEM = new Family("系统", "", "com.google.android.documentsui|com.android.documentsui");
        final String label;
        private final String brands, packages;

        private Family(String label, String brands, String packages) {
            this.label = label;
            this.brands = brands;
            this.packages = packages;
        }

        static Family of(String manufacturer) {
            String brand = manufacturer == null ? "" : manufacturer.toLowerCase(Locale.ROOT);
            for (Family family : KNOWN) if (brand.matches(family.brands)) return family;
            return SYSTEM;
        }

        boolean owns(String pack) {
            return pack.toLowerCase(Locale.ROOT).matches(packages);
        }
    }

    final Family family = Family.of(Build.MANUFACTURER);
    final Map<ComponentName, String> available = new LinkedHashMap<>();
    final ComponentName preferred;

    PhonePickers(MainActivity activity) {
        PackageManager manager = activity.getPackageManager();
        ComponentName own = null;
        for (ResolveInfo info : manager.queryIntentActivities(tree(null), 0)) {
            ComponentName picker = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            available.put(picker, String.valueOf(info.loadLabel(manager)));
            if (own == null && family.owns(picker.getPackageName())) own = picker;
        }
        preferred = own;
    }

    /** The tree picker intent, opening at the shared-storage folder relativeHint when given. */
    static Intent tree(String relativeHint) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        if (relativeHint != null) {
            Uri initial = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents",
                    "primary:" + relativeHint);
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initial);
        }
        return intent;
    }

    String description() {
        if (available.isEmpty()) return "这台手机没有找到文件夹选择器，可尝试系统授权。";
        return "这台手机有 " + available.size() + " 个文件夹选择器：" + String.join("、", available.values())
                + (preferred != null ? "。推荐使用" + family.label + "文件选择器。" : "。");
    }
}
