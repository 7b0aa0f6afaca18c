/*
 * Holds a URL plus an app path and a runtime path as a Parcelable. The three strings go through a
 * Parcel in the fixed order url, appPath, runtimePath, and the Parcel constructor reads them back
 * in that same order.
 */
package com.dravevo.core.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DeveloperAppModel implements Parcelable {
    /**
     * These fields have no defaults, so whatever the constructor receives, null included, is
     * stored and written to the Parcel unchanged.
     */
    private String url;
    private String appPath;
    private String runtimePath;

    public DeveloperAppModel(String url, String appPath, String runtimePath) {
        this.url = url;
        this.appPath = appPath;
        this.runtimePath = runtimePath;
    }

    /**
     * Must read in exactly the order writeToParcel writes. All three fields are strings, so any
     * reordering shuffles the paths without raising an error.
     */
    protected DeveloperAppModel(Parcel in) {
        url = in.readString();
        appPath = in.readString();
        runtimePath = in.readString();
    }

    public String getAppPath() {
        return appPath;
    }

    public String getRuntimePath() {
        return runtimePath;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(appPath);
        dest.writeString(runtimePath);
    }

    /**
     * This is the static field Android requires for rebuilding the object; newArray only allocates
     * an empty typed array.
     */
    public static final Creator<DeveloperAppModel> CREATOR = new Creator<DeveloperAppModel>() {
        @Override
        public DeveloperAppModel createFromParcel(Parcel in) {
            return new DeveloperAppModel(in);
        }

        @Override
        public DeveloperAppModel[] newArray(int size) {
            return new DeveloperAppModel[size];
        }
    };
}
