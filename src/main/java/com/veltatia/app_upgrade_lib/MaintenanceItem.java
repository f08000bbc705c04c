/*
 * Carries a maintenance flag and a message and lets Android pass them between components as a
 * Parcelable. writeToParcel stores the flag as one byte and then the message, and the private
 * Parcel constructor, reached through CREATOR, reads them back in that same order.
 */
package com.veltatia.app_upgrade_lib;

import android.os.Parcel;
import android.os.Parcelable;

public class MaintenanceItem implements Parcelable {

    private boolean isMaintenance;

    private String message;

    public MaintenanceItem() {
    }

    public boolean isMaintenance() {
        return this.isMaintenance;
    }

    public void setMaintenance(final boolean isMaintenance) {
        this.isMaintenance = isMaintenance;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as 1 or 0; on reading, any non-zero byte counts as true, and the reads must stay
        // in this write order.
        dest.writeByte(this.isMaintenance ? (byte) 1 : (byte) 0);
        dest.writeString(this.message);
    }

    private MaintenanceItem(Parcel in) {
        this.isMaintenance = in.readByte() != 0;
        this.message = in.readString();
    }

    public static final Parcelable.Creator<MaintenanceItem> CREATOR = new Parcelable.Creator<MaintenanceItem>() {
        @Override
        public MaintenanceItem createFromParcel(Parcel source) {
            return new MaintenanceItem(source);
        }

        @Override
        public MaintenanceItem[] newArray(int size) {
            return new MaintenanceItem[size];
        }
    };
}
