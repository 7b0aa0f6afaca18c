/*
 * Describes one download request: URL, file name, cookie, user agent, content disposition, length,
 * HTTP method and form data. It is Serializable, so it can be passed as a whole. Three
 * constructors cover a bare URL and file name, a GET carrying response headers and length, and a
 * request with an explicit method and form body.
 */
package com.dravevo.core.model;

import java.io.Serializable;

public class XDownloadModel implements Serializable{

    private String url; //下载链接
    private String cookie;
    private String userAgent;
    private String contentDisposition;
    private long contentLength; //总大小
    private String fileName; //文件名
    /**
     * method defaults to GET and formData to empty; only the third constructor overrides them.
     * Fields a constructor does not take (cookie, userAgent, contentDisposition) stay null, and
     * contentLength stays 0.
     */
    private String method = "GET";
    private String formData = "";


    public XDownloadModel(String url, String fileName) {
        this.url = url;
        this.fileName = fileName;
    }

    public XDownloadModel(String url, String contentDisposition, String cookie, long contentLength, String fileName, String userAgent) {
        this.url = url;
        this.contentDisposition = contentDisposition;
        this.cookie = cookie;
        this.contentLength = contentLength;
        this.fileName = fileName;
        this.userAgent = userAgent;
    }

    public XDownloadModel(String url, String method, String cookie, String fileName, String formData) {
        this.url = url;
        this.method = method;
        this.cookie = cookie;
        this.fileName = fileName;
        this.formData = formData;
    }

    public String getContentDisposition() {
        return contentDisposition;
    }

    public long getContentLength() {
        return contentLength;
    }

    public String getCookie() {
        return cookie;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFormData() {
        return formData;
    }

    public String getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public String getUserAgent() {
        return userAgent;
    }

    @Override
    public String toString() {
        // Prints one field per line in a fixed order; null fields print as "null".
        return url + "\n" + contentDisposition + "\n" + cookie + "\n" + contentLength + "\n" + fileName + "\n" + userAgent + "\n" + method + "\n" + formData;
    }
}
