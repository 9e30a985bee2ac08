package com.velrora.ranzhiweb.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class FileHelper
{
    /**
     * The file path behind a content URI (the provider's "_data" column), or null when it has none.
     */
    public static String getPath(Context context, Uri uri)
    {
        Cursor cursor = context.getContentResolver().query(uri, new String[] {"_data"}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            int column = cursor.getColumnIndex("_data");
            return column >= 0 && cursor.moveToFirst() ? cursor.getString(column) : null;
        } finally {
            cursor.close();
        }
    }
}
