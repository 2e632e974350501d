/*
 * Checks pure rules directly on Item and Library without launching a screen. These are how a
 * file's category follows its MIME type or extension, how a GET_CONTENT type filter matches, and
 * how a tree URI becomes a folder name.
 */
package cn.obvedex;

import android.net.Uri;
import android.provider.DocumentsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on: categories, the GET_CONTENT filter and folder names. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Builds an Item whose URI and name both come from name, so only name and mime vary between
     * cases.
     */
    private static Item item(String name, String mime) {
        return new Item(name, Uri.parse("content://x/" + name), name, mime, null, 1, 1);
    }

    /**
     * A given MIME family decides the category, so a.bin with image/png is 2. The extension
     * decides when the type is null or application/octet-stream. A name with no dot has an empty
     * ext and falls to 6.
     */
    @Test public void categoriesFollowTypeAndExtension() {
        assertEquals(1, item("表格.csv", null).category());
        assertEquals(1, item("a.docx", "application/octet-stream").category());
        assertEquals(2, item("a.bin", "image/png").category());
        assertEquals(3, item("a.mp4", "video/mp4").category());
        assertEquals(4, item("a.bin", "audio/ogg").category());
        assertEquals(5, item("a.7z", null).category());
        assertEquals(6, item("a", null).category());
        assertEquals("", item("a", null).ext);
    }

    @Test public void pickerFilterTakesFamiliesExactTypesAndExtraTypes() {
        Item photo = item("a.jpg", "image/jpeg");
        assertTrue(photo.matches(null, null));
        assertTrue(photo.matches("IMAGE/*", null));
        assertFalse(photo.matches("video/*", null));
        assertFalse(photo.matches("image/png", null));
        assertTrue(photo.matches("*/*", new String[] { "application/pdf", "image/jpeg" }));
        assertFalse(photo.matches("*/*", new String[] { "application/pdf" }));
    }

    /**
     * A primary-volume tree shows its relative path and the bare primary root shows 内部存储. Another
     * volume's root shows its raw document id.
     */
    @Test public void folderNamesShowThePathOrTheVolume() {
        String authority = "com.android.externalstorage.documents";
        assertEquals("Download/QQ", Library.folderName(DocumentsContract.buildTreeDocumentUri(authority, "primary:Download/QQ")));
        assertEquals("内部存储", Library.folderName(DocumentsContract.buildTreeDocumentUri(authority, "primary:")));
        assertEquals("1A2B-3C4D:", Library.folderName(DocumentsContract.buildTreeDocumentUri(authority, "1A2B-3C4D:")));
    }
}
