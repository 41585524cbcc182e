// Replacement for the local media picker's folder (the picker is not served here): the media of
// one directory.
package com.luck.picture.lib.entity;

import java.util.ArrayList;
import java.util.List;

public class LocalMediaFolder {
    private final String path;
    private final List<LocalMedia> images = new ArrayList<>();

    public LocalMediaFolder(String path) {
        this.path = path;
    }

    public List<LocalMedia> getImages() {
        return images;
    }
}
