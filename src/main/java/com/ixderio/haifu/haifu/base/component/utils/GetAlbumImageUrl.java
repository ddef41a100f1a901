/*
 * Resolves a Uri to a file path: file-scheme Uris return their path directly, and others are
 * looked up through the content resolver's media data column.
 */
package com.ixderio.haifu.haifu.base.component.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class GetAlbumImageUrl {

    public static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        // A missing cursor or an empty result leaves path null, which is returned.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
            cursor.close();
        }
        return path;
    }
}
