/*
 * Holds one playlist row in memory and writes it flat into a Parcel so it can be passed between
 * components. The Parcel constructor reads the fields back in exactly the order writeToParcel
 * wrote them.
 */
package com.zenletra.watching.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A saved playlist: its row id, name, number of videos and the image of its latest video.
 */
public class MyPlayListObject implements Parcelable {
    /**
     * The row id from the playlist table; a new object keeps 0 until setId is called.
     */
    private long id;
    private String name;
    /**
     * This is a stored count that callers keep up to date, as AddToPlaylistDialog does by adding
     * one per video; it is not counted from the item rows.
     */
    private int count;
    private String thumbnail;

    public MyPlayListObject() {
    }

    /**
     * The reads follow the order of writeToParcel: long, String, int, String. If one side changes
     * without the other, every later field is read from the wrong bytes.
     */
    protected MyPlayListObject(Parcel in) {
        id = in.readLong();
        name = in.readString();
        count = in.readInt();
        thumbnail = in.readString();
    }

    public static final Creator<MyPlayListObject> CREATOR = new Creator<MyPlayListObject>() {
        @Override
        public MyPlayListObject createFromParcel(Parcel in) {
            return new MyPlayListObject(in);
        }

        @Override
        public MyPlayListObject[] newArray(int size) {
            return new MyPlayListObject[size];
        }
    };

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    @Override
    public int describeContents() {
        // There are no file descriptors among the fields, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeInt(count);
        dest.writeString(thumbnail);
    }
}
