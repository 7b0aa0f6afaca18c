/*
 * Holds the settings for previewing files: a preview type, a document conversion server, an
 * external-preview flag, and a proxy IP and port. Builder fills a single instance through the
 * public setters. The Parcel constructor and writeToParcel move all five fields in the same order,
 * so a config keeps its values when it crosses between components.
 */
package com.dravevo.core.model;

import android.os.Parcel;
import android.os.Parcelable;

public class FilePreviewConfig implements Parcelable {

    /**
     * By convention this holds TYPE_MOBILE_DOWNLOAD_PREVIEW (0) or TYPE_ONLINE_PREVIEW (1).
     * setType does not check the value, and the default 0 selects mobile download preview.
     */
    private int type;
    // 文档转换服务器地址
    private String docConvertServer;

    // 是否使用外部文件预览服务
    private boolean isExternalPreview = false;

    private String proxyIP = "";
    /**
     * Stays 0 when no proxy is set, while proxyIP stays the empty string.
     */
    private int proxyPort;

    // 移动下载预览
    public static final int TYPE_MOBILE_DOWNLOAD_PREVIEW = 0;
    // 源文件在线预览
    public static final int TYPE_ONLINE_PREVIEW = 1;

    public static class Builder {
        /**
         * The Builder creates one instance up front, and build() returns that same object each
         * time. Calling setters after build(), or calling build() twice, hands out and changes the
         * one shared config.
         */
        private FilePreviewConfig filePreviewConfig = new FilePreviewConfig();

        public FilePreviewConfig build() {
            return filePreviewConfig;
        }

        public Builder setType(int type) {
            filePreviewConfig.setType(type);
            return this;
        }

        public Builder setDocConvertServer(String server) {
            filePreviewConfig.setDocConvertServer(server);
            return this;
        }

        public Builder setExternalPreview(boolean isExternalPreview) {
            filePreviewConfig.setExternalPreview(isExternalPreview);
            return this;
        }

        public Builder setFilePreviewServerProxy(String proxyIP, int proxyPort) {
            filePreviewConfig.setProxyIP(proxyIP);
            filePreviewConfig.setProxyPort(proxyPort);
            return this;
        }
    }

    public FilePreviewConfig() {
    }

    /**
     * Only CREATOR calls this private constructor. The boolean travels as a single byte, and any
     * non-zero byte reads back as true.
     */
    private FilePreviewConfig(Parcel in) {
        type = in.readInt();
        docConvertServer = in.readString();
        isExternalPreview = in.readByte() != 0;
        proxyIP = in.readString();
        proxyPort = in.readInt();
    }

    public static final Creator<FilePreviewConfig> CREATOR = new Creator<FilePreviewConfig>() {
        @Override
        public FilePreviewConfig createFromParcel(Parcel in) {
            return new FilePreviewConfig(in);
        }

        @Override
        public FilePreviewConfig[] newArray(int size) {
            return new FilePreviewConfig[size];
        }
    };

    public int getType() {
        return type;
    }

    public String getDocConvertServer() {
        return docConvertServer;
    }

    public String getProxyIP() {
        return proxyIP;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public boolean isExternalPreview() {
        return isExternalPreview;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setDocConvertServer(String docConvertServer) {
        this.docConvertServer = docConvertServer;
    }

    public void setExternalPreview(boolean externalPreview) {
        isExternalPreview = externalPreview;
    }

    public void setProxyIP(String proxyIP) {
        this.proxyIP = proxyIP;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(docConvertServer);
        // The write order is type, server, flag, IP, port, and it must stay identical to the read
        // order in the Parcel constructor.
        dest.writeByte((byte) (isExternalPreview ? 1 : 0));
        dest.writeString(proxyIP);
        dest.writeInt(proxyPort);
    }
}
