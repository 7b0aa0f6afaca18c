/*
 * Pairs a host with extra request headers, a name-to-value map, to add for that host. The map
 * crosses a Parcel through writeMap and readHashMap, after the host string.
 */
package com.dravevo.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class RequestHeaderSSOModel implements Parcelable {
    private String host = "";
    /**
     * The constructor keeps the caller's map by reference, and getAddHeaders returns that same
     * map. A change made through either side therefore shows up in this model.
     */
    private HashMap<String, String> addHeaders = new HashMap<>();

    public RequestHeaderSSOModel(String host, HashMap<String, String> addHeaders) {
        this.host = host;
        this.addHeaders = addHeaders;
    }

    protected RequestHeaderSSOModel(Parcel in) {
        host = in.readString();
        // Reads the host first and then the map, matching the order in writeToParcel.
        addHeaders = in.readHashMap(HashMap.class.getClassLoader());
    }

    public static final Creator<RequestHeaderSSOModel> CREATOR = new Creator<RequestHeaderSSOModel>() {
        @Override
        public RequestHeaderSSOModel createFromParcel(Parcel in) {
            return new RequestHeaderSSOModel(in);
        }

        @Override
        public RequestHeaderSSOModel[] newArray(int size) {
            return new RequestHeaderSSOModel[size];
        }
    };

    public HashMap<String, String> getAddHeaders() {
        return addHeaders;
    }

    public String getHost() {
        return host;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(host);
        dest.writeMap(addHeaders);
    }
}
