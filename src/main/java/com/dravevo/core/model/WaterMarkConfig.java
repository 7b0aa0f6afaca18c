/*
 * Holds watermark settings: whether to show date/time and device ID, color, text size,
 * transparency and custom text lines. It can travel between Android components as a Parcelable.
 * Instances come from Builder, whose chained setters write into one config that build() hands out,
 * or are rebuilt from a Parcel by CREATOR. writeToParcel and the Parcel constructor must keep the
 * same field order: two booleans as bytes, then color, size, transparency and the text list.
 */
package com.dravevo.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class WaterMarkConfig implements Parcelable {

    /**
     * 是否显示时间
     */
    private boolean showDateTime = false;
    /**
     * 是否显示设备ID
     */
    private boolean showDeviceID = false;
    /**
     * 颜色
     */
    private String wtmColor = "";
    /**
     * 水印自定义字体大小
     */
    private int wtmTextSize = 50;
    /**
     * 水印透明度
     */
    private float wtmTransparency = 0.25f;

    /**
     * 水印文字自定义
     */
    private List<String> wtmTexts = new ArrayList<>();

    /**
     * Private, so outside code must go through Builder. Field initializers give size 50,
     * transparency 0.25, an empty color and an empty text list.
     */
    private WaterMarkConfig(){

    }
    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later value. A boolean reads back as true for any nonzero byte.
     */
    protected WaterMarkConfig(Parcel in) {
        showDateTime = in.readByte() != 0;
        showDeviceID = in.readByte() != 0;
        wtmColor = in.readString();
        wtmTextSize = in.readInt();
        wtmTransparency = in.readFloat();
        wtmTexts = in.createStringArrayList();
    }

    /**
     * These setters are private and called from Builder, so a built config exposes no public
     * setters.
     */
    private void setShowDateTime(boolean showDateTime) {
        this.showDateTime = showDateTime;
    }

    private void setShowDeviceID(boolean showDeviceID) {
        this.showDeviceID = showDeviceID;
    }

    private void setWtmColor(String wtmColor) {
        this.wtmColor = wtmColor;
    }

    private void setWtmTextSize(int wtmTextSize) {
        this.wtmTextSize = wtmTextSize;
    }

    private void setWtmTexts(List<String> wtmTexts) {
        this.wtmTexts = wtmTexts;
    }

    private void setWtmTransparency(float wtmTransparency) {
        this.wtmTransparency = wtmTransparency;
    }

    public static final Creator<WaterMarkConfig> CREATOR = new Creator<WaterMarkConfig>() {
        @Override
        public WaterMarkConfig createFromParcel(Parcel in) {
            return new WaterMarkConfig(in);
        }

        @Override
        public WaterMarkConfig[] newArray(int size) {
            return new WaterMarkConfig[size];
        }
    };


    public static final class Builder {

        /**
         * One config per Builder: build() returns this same instance each time rather than a copy.
         * Calls made on the Builder after build() therefore still change the config already
         * returned.
         */
        private WaterMarkConfig waterMarkConfig;

        public Builder() {
            waterMarkConfig = new WaterMarkConfig();
        }

        public WaterMarkConfig build() {
            return waterMarkConfig;
        }

        public Builder setShowDateTime(boolean isShowDateTime) {
            waterMarkConfig.setShowDateTime(isShowDateTime);
            return this;
        }

        public Builder setShowDeviceID(boolean isShowDeviceID) {
            waterMarkConfig.setShowDeviceID(isShowDeviceID);
            return this;
        }

        public Builder setWtmColor(String wtmColor) {
            waterMarkConfig.setWtmColor(wtmColor);
            return this;
        }

        public Builder setWtmTextSize(int wtmTextSize) {
            waterMarkConfig.setWtmTextSize(wtmTextSize);
            return this;
        }

        /**
         * Appends to the existing list instead of replacing it, so repeated calls accumulate
         * lines, and null or empty input is ignored. Example: setWtmTexts([a]) then
         * setWtmTexts([b, c]) leaves [a, b, c].
         */
        public Builder setWtmTexts(List<String> wtmTexts) {
            if (wtmTexts != null && wtmTexts.size() > 0) {
                waterMarkConfig.getWtmTexts().addAll(wtmTexts);
            }
            return this;
        }

        public Builder setWtmTransparency(float wtmTransparency) {
            waterMarkConfig.setWtmTransparency(wtmTransparency);
            return this;
        }
    }

    @Override
    public int describeContents() {
        // Nothing written to the Parcel needs special content flags such as file descriptors.
        return 0;
    }

    public String getWtmColor() {
        return wtmColor;
    }

    public int getWtmTextSize() {
        return wtmTextSize;
    }

    public List<String> getWtmTexts() {
        return wtmTexts;
    }

    public float getWtmTransparency() {
        return wtmTransparency;
    }

    public boolean isShowDateTime() {
        return showDateTime;
    }

    public boolean isShowDeviceID() {
        return showDeviceID;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Each boolean goes out as one byte, 1 or 0, in the order the Parcel constructor expects.
        dest.writeByte((byte) (showDateTime ? 1 : 0));
        dest.writeByte((byte) (showDeviceID ? 1 : 0));
        dest.writeString(wtmColor);
        dest.writeInt(wtmTextSize);
        dest.writeFloat(wtmTransparency);
        dest.writeStringList(wtmTexts);
    }
}
