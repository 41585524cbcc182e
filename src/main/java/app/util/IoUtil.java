/*
 * Reads a whole stream into a string in a given charset, defaulting to UTF-8, and closes streams
 * without letting a close failure throw, logging it instead.
 */
package app.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class IoUtil {

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.e("IOException", closeable.getClass().getSimpleName() + " can't be closed!!");
            }
        }
    }

    public static String readString(InputStream stream) throws IOException {
        return readStringWithCharset(stream, "utf-8");
    }

    public static String readStringWithCharset(InputStream stream, String charsetName) throws IOException {
        // An unknown charset name makes the InputStreamReader constructor throw, which reaches the
        // caller as an IOException.
        charsetName = TextUtils.isEmpty(charsetName) ? "utf-8" : charsetName;
        InputStreamReader reader = new InputStreamReader(stream, charsetName);
        StringBuilder content = new StringBuilder();
        int len;
        char[] charBuf = new char[10 * 1024];
        while ((len = reader.read(charBuf, 0, charBuf.length)) > 0) {
            content.append(charBuf, 0, len);
        }
        // Closing the reader closes the wrapped stream too; a read that throws skips this close.
        closeQuietly(reader);
        return content.toString();
    }
}
