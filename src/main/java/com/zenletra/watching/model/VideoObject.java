/*
 * Holds one video's fields in memory and sends them through a Parcel. The Parcel constructor and
 * writeToParcel must keep the same field order. AppDatabase.readVideos fills these objects from
 * query rows.
 */
package com.zenletra.watching.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One video: its YouTube id, title, author, image url and, for the history, the counter value of
 * its last play.
 */
public class VideoObject implements Parcelable {
    private String videoId;
    private String title;
    private String author;
    private String imageUrl;
    /**
     * This field is only ever set through setHistoryIndex, so it stays 0 on an object built
     * without it.
     */
    private int historyIndex;

    public VideoObject() {
    }

    /**
     * The reads follow the write order: four Strings, then the int.
     */
    protected VideoObject(Parcel in) {
        videoId = in.readString();
        title = in.readString();
        author = in.readString();
        imageUrl = in.readString();
        historyIndex = in.readInt();
    }

    public static final Creator<VideoObject> CREATOR = new Creator<VideoObject>() {
        @Override
        public VideoObject createFromParcel(Parcel in) {
            return new VideoObject(in);
        }

        @Override
        public VideoObject[] newArray(int size) {
            return new VideoObject[size];
        }
    };

    // setId and getVideoId are the one YouTube id.
    public void setId(String videoId) {
        this.videoId = videoId;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getHistoryIndex() {
        return historyIndex;
    }

    public void setHistoryIndex(int historyIndex) {
        this.historyIndex = historyIndex;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null, so any field that was never set comes back as null after the
        // round trip.
        dest.writeString(videoId);
        dest.writeString(title);
        dest.writeString(author);
        dest.writeString(imageUrl);
        dest.writeInt(historyIndex);
    }
}
