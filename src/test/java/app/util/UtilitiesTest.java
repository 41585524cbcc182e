/*
 * Tests FileUtil, IoUtil and DirUtil against the app's assets and a TemporaryFolder, then
 * ParcelableItem parceling and WhatMessage equality. The file helpers answer integer codes rather
 * than throwing, and each case pins one code to one input.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import app.activity.Message;
import app.activity.WhatMessage;
import app.model.ParcelableItem;

import com.gardaro.moco.AppTestCase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilitiesTest extends AppTestCase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void assetCopiesAnswerTheirCodes() throws Exception {
        File dir = folder.newFolder("out");
        // Codes: empty asset name 1, target an existing directory 2, missing asset 3, success 0,
        // creating missing parent directories on the way.
        assertEquals(1, FileUtil.copyAssetToFile("", dir + "/a"));
        assertEquals(2, FileUtil.copyAssetToFile("remote_config.json", dir.getPath()));
        assertEquals(3, FileUtil.copyAssetToFile("missing.json", dir + "/missing.json"));
        assertEquals(0, FileUtil.copyAssetToFile("remote_config.json", dir + "/deep/er/config.json"));
        // Byte length equals character length here only because this asset text is all ASCII.
        assertEquals(FileUtil.readAssetAsString("remote_config.json", null).length(),
                new File(dir, "deep/er/config.json").length());

        // A null target directory gives 1; with a real directory the file keeps its asset name.
        assertEquals(1, FileUtil.copyAssetIntoDir("ringtone/Soft Chime.mp3", null));
        assertEquals(0, FileUtil.copyAssetIntoDir("ringtone/Soft Chime.mp3", dir.getPath()));
        assertTrue(new File(dir, "Soft Chime.mp3").length() > 0);

        // A target directory that does not exist gives 2 and an empty asset name 1; wallpaper
        // copies ten entries whose total size matches the source folder.
        assertEquals(2, FileUtil.copyAssetTree("ringtone", dir + "/none"));
        File tree = folder.newFolder("tree");
        assertEquals(1, FileUtil.copyAssetTree("", tree.getPath()));
        assertEquals(0, FileUtil.copyAssetTree("wallpaper", tree.getPath()));
        assertEquals(10, tree.list().length);
        assertEquals(FileUtil.getTotalSize(new File("src/main/assets/wallpaper")), FileUtil.getTotalSize(tree));
    }

    @Test
    public void readsAndSizesAndNames() throws Exception {
        assertEquals("{\"downloadEnabled\": true}\n", FileUtil.readAssetAsString("remote_config.json", "utf-8"));
        assertNull(FileUtil.readAssetAsString("missing.json", "utf-8"));
        // Byte 0xe9 read as ISO-8859-1 is é; readString decodes the UTF-8 bytes of é back to é.
        assertEquals("é", IoUtil.readStringWithCharset(new ByteArrayInputStream(new byte[]{(byte) 0xe9}), "ISO-8859-1"));
        assertEquals("é", IoUtil.readString(new ByteArrayInputStream("é".getBytes("UTF-8"))));

        File root = folder.newFolder("sizes");
        new File(root, "sub/inner").mkdirs();
        write(new File(root, "a"), 3);
        write(new File(root, "sub/b"), 5);
        write(new File(root, "sub/inner/c"), 7);
        // 3 + 5 + 7 = 15 across nested folders; passing a as well adds its 3 bytes again, giving
        // 18.
        assertEquals(15, FileUtil.getTotalSize(root));
        assertEquals(18, FileUtil.getTotalSize(root, new File(root, "a")));

        // Returns the part after the last slash, a path ending in a slash unchanged, a path with
        // no slash whole, and null for an empty string.
        assertEquals("b.txt", FileUtil.getFileName("a/b.txt"));
        assertEquals("a/b/", FileUtil.getFileName("a/b/"));
        assertEquals("plain", FileUtil.getFileName("plain"));
        assertNull(FileUtil.getFileName(""));

        // Empty path 0, newly created 2, already present 1.
        assertEquals(0, DirUtil.ensureDirExists(""));
        assertEquals(2, DirUtil.ensureDirExists(root + "/new/dir"));
        assertEquals(1, DirUtil.ensureDirExists(root + "/new/dir"));
        // A doubled slash collapses to one and a trailing slash is added; one already there is
        // kept.
        assertEquals("a/b/", DirUtil.withTrailingSeparator("a//b"));
        assertEquals("a/", DirUtil.withTrailingSeparator("a/"));
    }

    public static void write(File file, int size) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes size zero bytes, so the file length is exactly size.
            out.write(new byte[size]);
        }
    }

    @Test
    public void parcelableItemSurvivesAParcel_andShowsItsNicknameOrName() {
        ParcelableItem item = new ParcelableItem();
        item.setName("url");
        item.setLevel(1);
        item.setSummary("/local/path");
        // getDisplayName answers the nickname once set, else the name.
        assertEquals("url", item.getDisplayName());
        item.setNickname("thumb");
        assertEquals("thumb", item.getDisplayName());

        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds so createFromParcel reads from the start of what was written.
        parcel.setDataPosition(0);
        ParcelableItem copy = ParcelableItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals("url", copy.getName());
        assertEquals("thumb", copy.getDisplayName());
        assertEquals(1, copy.getLevel());
        assertEquals("/local/path", copy.getSummary());
    }

    @Test
    public void messagesEqualByTheirFieldsAndPayload_hashAlike_cloneAsCopies_andDescribeThemselves() throws Exception {
        WhatMessage one = new WhatMessage(3);
        WhatMessage same = new WhatMessage(3);
        // Equal when what and obj match; a plain Message with the same fields is not equal, null
        // is not equal, equal messages hash alike, and clone gives an equal but distinct
        // WhatMessage.
        assertEquals(one, same);
        assertNotEquals(one, new WhatMessage(4));
        same.obj = "payload";
        assertNotEquals(one, same);
        one.obj = "payload";
        assertEquals(one, same);
        Message plain = new Message();
        plain.what = 3;
        plain.obj = "payload";
        assertFalse(plain.equals(one));
        assertFalse(one.equals(null));
        assertEquals("WhatMessage,what=3,obj=payload,arg1=0,arg2=0", one.toString());
        assertEquals(one.hashCode(), same.hashCode());
        Object copy = one.clone();
        assertTrue(copy instanceof WhatMessage && copy != one);
        assertEquals(one, copy);
    }
}
