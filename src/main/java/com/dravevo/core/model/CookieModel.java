/*
 * Carries a URL with its cookie string as a Parcelable, so the pair can be passed between Android
 * components.
 */
package com.dravevo.core.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CookieModel implements Parcelable {
    private String url = "";
    private String cookieStr = "";

    public CookieModel(String url, String cookieStr) {
        this.url = url;
        this.cookieStr = cookieStr;
    }

    /**
     * Reads the fields in the order writeToParcel writes them, url then cookieStr. Since both are
     * strings, changing only one side would silently swap the two values.
     */
    protected CookieModel(Parcel in) {
        url = in.readString();
        cookieStr = in.readString();
    }

    /**
     * Android looks up this static CREATOR field by name when it rebuilds instances from a Parcel.
     */
    public static final Creator<CookieModel> CREATOR = new Creator<CookieModel>() {
        @Override
        public CookieModel createFromParcel(Parcel in) {
            return new CookieModel(in);
        }

        @Override
        public CookieModel[] newArray(int size) {
            return new CookieModel[size];
        }
    };

    public String getCookieStr() {
        return cookieStr;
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
        dest.writeString(cookieStr);
    }
}
