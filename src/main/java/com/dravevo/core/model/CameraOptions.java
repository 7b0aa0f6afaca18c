/*
 * Carries options for picking an image: where it comes from, quality, target width and height, and
 * crop and compress switches. Quality defaults to 100 and the source to CAMERA. Width and height
 * default to 0 until set.
 */
package com.dravevo.core.model;

public class CameraOptions {

    private int quality = 100;
    private ImageSource source = ImageSource.CAMERA;

    private int width;
    private int height;

    private boolean cropEnabled;
    private boolean compress;

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public void setSource(ImageSource source) {
        this.source = source;
    }

    public void setCropEnabled(boolean cropEnabled) {
        this.cropEnabled = cropEnabled;
    }

    public ImageSource getSource() {
        return source;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setCompress(boolean compress) {
        this.compress = compress;
    }

    public int getWidth() {
        return width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    public enum ImageSource {
        CAMERA("camera"), PHOTO("photo");

        private String value;

        /**
         * Maps a string to its constant by exact, case-sensitive match on the stored value. Any
         * other string, null included, yields null rather than an exception, so callers must check
         * the result. Example: "camera" gives CAMERA, "Camera" gives null.
         */
        public static ImageSource fromValue(String val) {
            return CAMERA.getValue().equals(val) ? CAMERA : PHOTO.getValue().equals(val) ? PHOTO : null;
        }

        ImageSource(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
