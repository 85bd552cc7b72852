package com.mp3.wmaconverterfree.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class FilePathHelper {

    /**
     * Gets the file path behind a picked Uri
     *
     * @return The path, or null when the Uri names no file
     */
    public static String getPath(Context context, Uri uri) {
        // "file" Uris carry the path themselves. For "content" Uris the path comes from the
        // "_data" column, and a provider without that column or without a row gives null. The
        // cursor is closed in finally, also on the early return.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return null;
    }
}
