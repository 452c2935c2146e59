// Stand-in for the kbeanie image chooser library: the paths of a chosen video's copy and of its
// thumbnail (null when the manager makes none).
package com.kbeanie.imagechooser.api;

public class ChosenVideo {

    private final String videoFilePath;
    private final String thumbnailPath;

    ChosenVideo(String videoFilePath, String thumbnailPath) {
        this.videoFilePath = videoFilePath;
        this.thumbnailPath = thumbnailPath;
    }

    public String getVideoFilePath() {
        return videoFilePath;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }
}
