/*
 * Stores a host together with the username and password used for HTTP authentication to that host.
 * The three strings go through a Parcel in the order host, userName, password.
 */
package com.dravevo.core.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

public class HttpAuthModel implements Parcelable {
    private String host;
    private String userName;
    private String password;

    public HttpAuthModel(@NonNull String host, @NonNull String userName, @NonNull String password) {
        this.host = host;
        this.userName = userName;
        this.password = password;
    }

    /**
     * Reads must follow writeToParcel's order exactly, because all three fields are strings and a
     * mismatch would go unnoticed.
     */
    protected HttpAuthModel(Parcel in) {
        host = in.readString();
        userName = in.readString();
        password = in.readString();
    }

    public static final Creator<HttpAuthModel> CREATOR = new Creator<HttpAuthModel>() {
        @Override
        public HttpAuthModel createFromParcel(Parcel in) {
            return new HttpAuthModel(in);
        }

        @Override
        public HttpAuthModel[] newArray(int size) {
            return new HttpAuthModel[size];
        }
    };

    public String getHost() {
        return host;
    }

    public String getPassword() {
        return password;
    }

    public String getUserName() {
        return userName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Joins host and username with a newline and leaves the password out. For example, host "h"
     * and user "u" give "h\nu".
     */
    @Override
    public String toString() {
        return host + '\n' + userName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(host);
        dest.writeString(userName);
        dest.writeString(password);
    }
}
