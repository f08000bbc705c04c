/*
 * Holds what the configuration document says for one app version: whether to show a message, its
 * text, whether the upgrade is forced, and the URL to open. JsonParser fills it through the
 * setters. A new instance, which the parser uses for versions without an entry, has both flags
 * false and both strings null. It implements Parcelable so it can be written into a Parcel and
 * rebuilt from one.
 */
package com.veltatia.app_upgrade_lib;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Version-control information for one app version. Fields are written in this order and read back
 * in the same order by the Parcel constructor.
 */
public class VersionControlItem implements Parcelable {

    private boolean showMessage;

    private String message;

    private boolean forceToUpgrade;

    private String url;

    public VersionControlItem() {
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(final boolean showMessage) {
        this.showMessage = showMessage;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    public boolean isForceToUpgrade() {
        return forceToUpgrade;
    }

    public void setForceToUpgrade(final boolean forceToUpgrade) {
        this.forceToUpgrade = forceToUpgrade;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    @Override
    public int describeContents() {
        // Zero because none of the fields holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean is written as one byte, 1 or 0, and the constructor reads any nonzero byte
        // back as true.
        dest.writeByte(this.showMessage ? (byte) 1 : (byte) 0);
        dest.writeString(this.message);
        dest.writeByte(this.forceToUpgrade ? (byte) 1 : (byte) 0);
        dest.writeString(this.url);
    }

    /**
     * This constructor is private, so only CREATOR rebuilds an item from a Parcel.
     */
    private VersionControlItem(Parcel in) {
        this.showMessage = in.readByte() != 0;
        this.message = in.readString();
        this.forceToUpgrade = in.readByte() != 0;
        this.url = in.readString();
    }

    public static final Parcelable.Creator<VersionControlItem> CREATOR = new Parcelable.Creator<VersionControlItem>() {
        @Override
        public VersionControlItem createFromParcel(Parcel source) {
            return new VersionControlItem(source);
        }

        @Override
        public VersionControlItem[] newArray(int size) {
            // The array starts filled with nulls and is filled in when the Parcel is read.
            return new VersionControlItem[size];
        }
    };
}
