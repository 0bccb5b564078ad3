package com.mineTro.vrcameraphone.model;

/**
 * A photo edited in EditorImageActivity: the edited copy at newPath stands in for the photo at
 * sourcePath.
 */
public class ReplaceImageModel {
    String sourcePath;
    String newPath;

    public ReplaceImageModel(String sourcePath, String newPath) {
        this.sourcePath = sourcePath;
        this.newPath = newPath;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public String getNewPath() {
        return newPath;
    }
}
