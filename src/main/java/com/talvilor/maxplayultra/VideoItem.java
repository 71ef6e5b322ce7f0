/*
 * Holds one video result as an immutable value. Every null string becomes empty and a watch URL is
 * built from the id.
 */
package com.talvilor.maxplayultra;

final class VideoItem {
    final String id;
    final String title;
    final String channel;
    final String description;
    final String thumbnail;
    final String duration;
    final String published;
    /**
     * Numeric count, 0 when unknown; public-page results carry only viewText.
     */
    final long views;
    final String viewText;
    final String url;

    VideoItem(String id, String title, String channel, String description,
              String thumbnail, String duration, String published, long views) {
        // viewText defaults to empty when only the numeric views are known.
        this(id, title, channel, description, thumbnail, duration, published, views, "");
    }

    VideoItem(String id, String title, String channel, String description,
              String thumbnail, String duration, String published, long views, String viewText) {
        this.viewText = viewText == null ? "" : viewText;
        this.id = id == null ? "" : id;
        // A null or empty title gets a fixed placeholder, so title is never empty.
        this.title = title == null || title.isEmpty() ? "Vídeo sem título" : title;
        this.channel = channel == null ? "" : channel;
        this.description = description == null ? "" : description;
        this.thumbnail = thumbnail == null ? "" : thumbnail;
        this.duration = duration == null ? "" : duration;
        this.published = published == null ? "" : published;
        this.views = views;
        // Built from the normalised id, so a null id gives a URL ending in v=.
        this.url = "https://www.youtube.com/watch?v=" + this.id;
    }
}
