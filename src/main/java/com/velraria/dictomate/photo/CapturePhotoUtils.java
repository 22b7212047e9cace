package com.velraria.dictomate.photo;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.OutputStream;

/**
 * Keeps bookmark photos in the device's photos collection and turns their content URIs back into
 * file paths.
 */
public class CapturePhotoUtils {

    /**
     * Stores the bitmap as a JPEG in the photos collection.
     *
     * @return the new picture's content URI as a string, or null when it could not be stored.
     */
    public static String storeImageInPhotosFolder(ContentResolver cr, Bitmap source, String title, String description) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, title);
        values.put(MediaStore.Images.Media.DESCRIPTION, description);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        Uri url = null;
        try {
            url = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (source == null || url == null) {
                throw new IllegalStateException("No picture or no row for it");
            }
            OutputStream out = cr.openOutputStream(url);
            try {
                source.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            return url.toString();
        } catch (Exception e) {
            Log.d("CapturePhotoUtils", "Could not store the picture: " + e);
            if (url != null) {
                cr.delete(url, null, null);
            }
            return null;
        }
    }

    /**
     * Gives the file path behind a content URI, or the path itself when it is not one.
     */
    public static String getPath(ContentResolver cr, String path) {
        if (path == null || !path.startsWith(ContentResolver.SCHEME_CONTENT + ":")) {
            return path;
        }
        Cursor cursor = cr.query(Uri.parse(path), new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) {
            return path;
        }
        try {
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
            return path;
        } finally {
            cursor.close();
        }
    }
}
