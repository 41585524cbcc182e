// Replacement for the local media picker's mime types (the picker is not served here).
package com.luck.picture.lib.config;

public final class PictureMimeType {

    public static int ofVideo() {
        return 2;
    }
}
