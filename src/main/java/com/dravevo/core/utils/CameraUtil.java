package com.dravevo.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.dravevo.core.model.CameraOptions;

import java.io.IOException;
import java.io.InputStream;

/**
 * Takes a picture with the camera or picks one from the gallery for a fragment, and hands it on as a
 * Bitmap of the asked size.
 */
public class CameraUtil {

    /**
     * Request codes of its own, apart from the fragment's file chooser codes (5173 / 5174).
     */
    private static final int REQUEST_CAMERA = 6173;
    private static final int REQUEST_GALLERY = 6174;

    private static final CameraUtil INSTANCE = new CameraUtil();

    private Context context;
    private CameraOptions options;
    private OnObtainPictureLisenter listener;
    private int pendingRequestCode;

    public interface OnObtainPictureLisenter {
        void obtainPicture(Bitmap bitmap);
    }

    public static CameraUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Starts the camera (source CAMERA) or the gallery (any other source) for a result from the
     * fragment. Only the latest request is answered.
     */
    public void obtainPicture(Fragment fragment, CameraOptions options, OnObtainPictureLisenter listener) {
        this.context = fragment.getContext().getApplicationContext();
        this.options = options;
        this.listener = listener;
        Intent intent;
        if (options.getSource() == CameraOptions.ImageSource.CAMERA) {
            pendingRequestCode = REQUEST_CAMERA;
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        } else {
            pendingRequestCode = REQUEST_GALLERY;
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        fragment.startActivityForResult(intent, pendingRequestCode);
    }

    /**
     * Answers the request started by obtainPicture; other request codes are ignored. A cancelled
     * result or a picture that cannot be read ends the request without calling the listener. The
     * picture is read from the result's URI, or else from the camera's "data" thumbnail, and scaled
     * to the asked width and height (kept as it is when either is not above 0).
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (listener == null || requestCode != pendingRequestCode) {
            return;
        }
        OnObtainPictureLisenter callback = listener;
        listener = null;
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        Bitmap bitmap = null;
        if (data.getData() != null) {
            bitmap = decode(data.getData());
        } else if (data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
            bitmap = (Bitmap) data.getExtras().get("data");
        }
        if (bitmap == null) {
            return;
        }
        int width = options.getWidth();
        int height = options.getHeight();
        if (width > 0 && height > 0) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        callback.obtainPicture(bitmap);
    }

    /**
     * Decodes the picture, sampled down by a power of two while it stays at least the asked size.
     */
    private Bitmap decode(Uri uri) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            InputStream in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, bounds);
            in.close();

            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = 1;
            while (options.getWidth() > 0 && options.getHeight() > 0
                    && bounds.outWidth / (decodeOptions.inSampleSize * 2) >= options.getWidth()
                    && bounds.outHeight / (decodeOptions.inSampleSize * 2) >= options.getHeight()) {
                decodeOptions.inSampleSize *= 2;
            }
            in = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, decodeOptions);
            in.close();
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
