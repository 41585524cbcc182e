/*
 * Copies streams and bundled asset files to disk, reads an asset as text, and sums file sizes.
 * copyAssetTree walks an asset directory by calling copyAssetIntoDir on each entry, which builds
 * the target path and calls copyAssetToFile; the failure code that comes back is what tells a
 * subdirectory from a file. Streams are closed through IoUtil.closeQuietly in finally blocks.
 */
package app.util;

import android.text.TextUtils;

import com.gardaro.moco.app.MApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {

    /**
     * Closes both streams, also when opening, reading or writing throws.
     */
    public static void copyStreamToFile(InputStream inputStream, String targetFile) throws IOException {
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(targetFile);
            byte[] bytes = new byte[4096];
            int len;
            while ((len = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, len);
            }
            // Closing here lets a failing flush or close throw to the caller; the finally block
            // closes again quietly, covering the paths where opening or the loop throws.
            inputStream.close();
            outputStream.flush();
            outputStream.close();
        } finally {
            IoUtil.closeQuietly(inputStream);
            IoUtil.closeQuietly(outputStream);
        }
    }

    /**
     * copy assets to file
     *
     * @return 0=SUCCESS, 1=FAILURE_INVALID_ARGUMENT, 2=FAILURE_IS_DIRECTORY, 3=FAILURE_IO
     */
    public static int copyAssetToFile(String assetsFilepath, String destFilePath) {

        if (TextUtils.isEmpty(assetsFilepath) || TextUtils.isEmpty(destFilePath)) {
            return 1;
        }

        File destFile = new File(destFilePath);
        // An existing directory as destination is refused before anything opens; whether creating
        // the parent worked is not checked, so a failure there surfaces as 3 when the file is
        // opened.
        if (destFile.isDirectory()) {
            return 2;
        }

        DirUtil.ensureDirExists(destFile.getParent());

        InputStream assetsStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            assetsStream = MApplication.getInstance().getAssets().open(assetsFilepath);
            fileOutputStream = new FileOutputStream(destFile);

            byte[] inbuf = new byte[10 * 1024];
            int n;
            while ((n = assetsStream.read(inbuf)) > 0) {
                fileOutputStream.write(inbuf, 0, n);
            }
            // An empty asset still returns 0 and leaves an empty file at destFilePath.
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return 3;
        } finally {
            IoUtil.closeQuietly(assetsStream);
            IoUtil.closeQuietly(fileOutputStream);
        }
    }

    /**
     * copy the file of assets to the target directory
     *
     * @param assetsFilepath assets file path
     * @param targetDirPath  target directory
     * @return 0=SUCCESS, 1=FAILURE_INVALID_ARGUMENT, 2=FAILURE_IS_DIRECTORY, 3=FAILURE_IO
     */
    public static int copyAssetIntoDir(String assetsFilepath, String targetDirPath) {
        if (TextUtils.isEmpty(assetsFilepath) || TextUtils.isEmpty(targetDirPath)) {
            return 1;
        }

        // For example "fonts/a.ttf" into "/data/x" gives "/data/x/a.ttf"; withTrailingSeparator
        // also collapses a doubled separator in the directory part.
        String fileName = getFileName(assetsFilepath);
        String targetDest = DirUtil.withTrailingSeparator(targetDirPath)
                .concat(fileName);
        return copyAssetToFile(assetsFilepath, targetDest);
    }

    public static String readAssetAsString(String assetsFilepath, String charsetName) {
        String result = null;
        InputStream is = null;
        try {
            is = MApplication.getInstance().getAssets().open(assetsFilepath);
            result = IoUtil.readStringWithCharset(is, charsetName);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtil.closeQuietly(is);
        }
        return result;
    }

    public static long getTotalSize(File... files) {
        long totalSize = 0;
        // A plain file adds its length, a directory adds its contents recursively; an unlistable
        // directory adds 0, as does a missing file, whose File.length is 0.
        for (File file : files) {
            if (!file.isDirectory()) {
                totalSize += file.length();
            } else {
                File[] subFiles = file.listFiles();
                if (subFiles != null) {
                    for (File subFile : subFiles) {
                        totalSize += subFile.isDirectory() ? getTotalSize(subFile) : subFile.length();
                    }
                }
            }
        }
        return totalSize;
    }

    /**
     * get filename from a filepath str
     */
    public static String getFileName(String filepath) {
        if (TextUtils.isEmpty(filepath)) {
            return null;
        }
        int k = filepath.lastIndexOf(File.separatorChar);
        // Only a separator that is not the last character splits: "a/b.txt" gives "b.txt", while
        // "a/" and "b.txt" come back unchanged.
        if (k > -1 && k < filepath.length() - 1) {
            return filepath.substring(k + 1);
        }
        return filepath;
    }

    /**
     * copy the all files of the assets dir into the other
     *
     * @param assetsDir  src dir
     * @param targetDirPath target dir
     * @return 0=SUCCESS, 1=FAILURE_INVALID_ARGUMENT, 2=FAILURE_IS_DIRECTORY, 3=FAILURE_IO
     */
    public static int copyAssetTree(String assetsDir, String targetDirPath) {
        if (TextUtils.isEmpty(assetsDir) || TextUtils.isEmpty(targetDirPath)) {
            return 1;
        }

        File targetDir = new File(targetDirPath);
        // targetDirPath must already exist as a directory, else 2 is returned before any copying.
        if (!targetDir.isDirectory()) {
            return 2;
        }
        DirUtil.ensureDirExists(targetDirPath);
        try {
            String[] files = MApplication.getInstance().getAssets().list(assetsDir);
            // Per-entry results other than 3 are not passed on, so once the listing succeeds the
            // method returns 0.
            if (files == null) {
                return 0;
            }

            for (String f : files) {
                String assetsFile = DirUtil.withTrailingSeparator(assetsDir)
                        .concat(f);
                // Every asset entry is first tried as a file; a failed open (result 3) is taken as
                // a subdirectory, made in the target and copied into recursively.
                int result = copyAssetIntoDir(assetsFile, targetDirPath);
                if (result == 3) {
                    String subDir = DirUtil.withTrailingSeparator(targetDirPath).concat(f);
                    DirUtil.ensureDirExists(subDir);
                    copyAssetTree(assetsFile, subDir);
                }
            }
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return 3;
        }
    }
}
