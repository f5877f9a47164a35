/*
 * Holds its state bean-style, one setter per field; no setter checks, copies or changes its
 * argument.
 */
package com.sonyericsson.extras.liveware.extension.gmail;

import java.util.List;

/**
 * Plain data holder for one account's feed: its row id in GmailFeedProvider, its key (the account
 * name), title, link and the parsed mail items. Every field starts unset: id 0, the rest null.
 */
public class Channel {
    /**
     * This is the row id in GmailFeedProvider's channel table. AUTOINCREMENT ids start at 1, so
     * the default 0 never names a stored row.
     */
    private long mId;
    private String mKey;
    private String mTitle;
    private String mLink;
    /**
     * setItemList keeps the caller's list itself rather than a copy, so later changes to that list
     * show through getItemList.
     */
    private List<Item> mItemList;

    public void setId(long id) {
        this.mId = id;
    }

    public long getId() {
        return this.mId;
    }

    /**
     * The key is the account name, as stored in the channel table.
     */
    public void setKey(String key) {
        this.mKey = key;
    }

    public String getKey() {
        return this.mKey;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getTitle() {
        return this.mTitle;
    }

    public void setLink(String link) {
        this.mLink = link;
    }

    public void setItemList(List<Item> itemList) {
        this.mItemList = itemList;
    }

    public List<Item> getItemList() {
        return this.mItemList;
    }
}
