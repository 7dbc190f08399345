/*
 * Holds one parsed tweet's media links and text. The constructor keeps the given lists as they
 * are, and each getter returns that same object, so edits made through a returned list show in
 * later calls.
 */
package com.jalroren.downloader;

import java.util.ArrayList;

/** One parsed tweet: its image and video links and its text. */
public class ResultItem {
    private final ArrayList<String> images;
    private final ArrayList<String> videos;
    private final String description;

    public ResultItem(ArrayList<String> images, ArrayList<String> videos, String description) {
        this.images = images;
        this.videos = videos;
        this.description = description;
    }

    public ArrayList<String> getImages() {
        return images;
    }

    public ArrayList<String> getVideos() {
        return videos;
    }

    public String getDescription() {
        return description;
    }
}
