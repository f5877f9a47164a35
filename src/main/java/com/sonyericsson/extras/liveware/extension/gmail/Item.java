/*
 * Plain mutable holder for one mail entry's fields. The date is stored as a Date but read and
 * written as epoch milliseconds.
 */
package com.sonyericsson.extras.liveware.extension.gmail;

import java.util.Date;

public class Item {
    private int mId;
    private String mTitle;
    private String mEmailAddress;
    private String mLink;
    private String mDescription;
    private String mContent;
    private Date mDate;
    private String mMediaThumbnail;
    private boolean mReadStatus;

    public void setId(int id) {
        this.mId = id;
    }

    public int getId() {
        return this.mId;
    }

    /**
     * Returns 0 when no time has been set, so callers get a number even for an item without a
     * date.
     */
    public long getTimeOfDate() {
        return mDate != null ? mDate.getTime() : 0;
    }

    /**
     * Wraps the milliseconds in a new Date, so the value read back by getTimeOfDate matches what
     * was passed in.
     */
    public void setTimeOfDate(long timeOfDate) {
        this.mDate = new Date(timeOfDate);
    }

    public String getTitle() {
        return this.mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getEmailAddress() {
        return this.mEmailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.mEmailAddress = emailAddress;
    }

    public String getLink() {
        return this.mLink;
    }

    public void setLink(String link) {
        this.mLink = link;
    }

    public String getDescription() {
        return this.mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public String getContent() {
        return this.mContent;
    }

    public void setContent(String content) {
        this.mContent = content;
    }

    public String getMediaThumbnail() {
        return this.mMediaThumbnail;
    }

    public void setMediaThumbnail(String mediaThumbnail) {
        this.mMediaThumbnail = mediaThumbnail;
    }

    public void setReadStatus(boolean status) {
        this.mReadStatus = status;
    }

    public boolean getReadStatus() {
        return this.mReadStatus;
    }
}
