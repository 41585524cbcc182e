package app.util;

import android.text.TextUtils;

import java.io.File;

public class DirUtil {

    /**
     * make sure dir exists
     *
     * @param dirPath dir
     * @return 0=directory name is empty or the directory could not be created, 1=directory already existed, 2=create the directory
     */
    public static int ensureDirExists(String dirPath) {
        if (TextUtils.isEmpty(dirPath)) {
            return 0;
        }
        File dir = new File(dirPath);
        if (dir.exists()) {
            return 1;
        } else {
            // mkdirs also creates missing parents; a result of 0 covers both an empty path and a
            // failed creation.
            return dir.mkdirs() ? 2 : 0;
        }
    }

    public static String withTrailingSeparator(String dir) {
        if (!dir.endsWith(File.separator)) {
            dir = dir + File.separator;
        }

        // The separator is used as a regex; on Android it is "/", which has no special meaning, so
        // "a//b/" becomes "a/b/".
        return dir.replaceAll(String.format("%s%s", File.separator, File.separator),
                File.separator);
    }
}
