package com.dravevo.core.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {

    /**
     * The file's text (UTF-8), or "" when it cannot be read.
     */
    public static String readFile(String path) {
        try {
            return readText(new FileInputStream(path));
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * The text (UTF-8) of the asset with that name, or "" when there is none.
     */
    public static String readAssertResource(Context context, String name) {
        try {
            return readText(context.getAssets().open(name));
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Unpacks the zip stream into dir (created when missing) and closes the stream. False when the
     * stream cannot be read or written, or an entry would land outside dir (then nothing more is
     * written; what was already unpacked stays).
     */
    public static boolean unZipStream(InputStream inputStream, String dir) {
        ZipInputStream zis = new ZipInputStream(inputStream);
        try {
            File root = new File(dir).getCanonicalFile();
            root.mkdirs();
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File target = new File(root, entry.getName()).getCanonicalFile();
                if (!target.getPath().startsWith(root.getPath() + File.separator)) {
                    return false;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    target.getParentFile().mkdirs();
                    copyToFile(zis, target);
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(zis);
        }
    }

    /**
     * Writes the stream to dir/name (dir created when missing, an existing file replaced) and closes
     * the stream. False when it fails.
     */
    public static boolean writeToFile(String dir, String name, InputStream inputStream) {
        try {
            File folder = new File(dir);
            folder.mkdirs();
            copyToFile(inputStream, new File(folder, name));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(inputStream);
        }
    }

    /**
     * Deletes the file or folder with everything in it.
     */
    public static void deletePathReal(String path) {
        deleteFile(new File(path));
    }

    /**
     * Deletes everything inside the folder and keeps the folder itself.
     */
    public static void deleteFileHoldPath(String path) {
        File[] files = new File(path).listFiles();
        if (files != null) {
            for (File file : files) {
                deleteFile(file);
            }
        }
    }

    /**
     * Deletes the file or folder with everything in it.
     */
    public static void deleteFile(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    /**
     * Copies everything inside src into dst (created when missing), replacing files of the same
     * name. False when src is not a folder or a copy fails.
     */
    public static boolean copyFolder(String src, String dst) {
        File[] files = new File(src).listFiles();
        if (files == null) {
            return false;
        }
        new File(dst).mkdirs();
        for (File file : files) {
            File target = new File(dst, file.getName());
            if (file.isDirectory()) {
                if (!copyFolder(file.getPath(), target.getPath())) {
                    return false;
                }
            } else {
                try {
                    InputStream in = new FileInputStream(file);
                    try {
                        copyToFile(in, target);
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Opens the file with an app that views its mime type (from the extension; any type when
     * unknown), in a new task.
     */
    public static void openFile(Context context, String path) {
        String mimeType = MimeTypeUtils.getMimeType(context, path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), mimeType == null ? "*/*" : mimeType);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return new String(out.toByteArray(), "UTF-8");
        } finally {
            in.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }

    /**
     * Writes the stream to the file, replacing it; the stream stays open.
     */
    private static void copyToFile(InputStream in, File target) throws IOException {
        OutputStream out = new FileOutputStream(target);
        try {
            copy(in, out);
        } finally {
            out.close();
        }
    }

    private static void closeQuietly(InputStream in) {
        try {
            in.close();
        } catch (IOException ignored) {
        }
    }
}
