/*
 * Turns a Uri into a file system path. A file Uri gives its path directly. A document Uri from the
 * external storage, downloads or media provider is resolved through its document id. Any other
 * content Uri is resolved by querying its _data column. When no path can be found the result is
 * null, and any scheme other than file or content throws URISyntaxException.
 */
package com.brinedor.videoPlayer.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.net.URISyntaxException;

public class FileUtils {

    /**
     * The file path behind a picked Uri: the path of a file Uri, or the _data column of a content
     * Uri (for a document Uri, of the document it names). Null when the provider gives no path.
     */
    public static String getFilePath(Context context, Uri uri) throws URISyntaxException {
        String scheme = uri.getScheme();
        if ("file".equalsIgnoreCase(scheme)) {
            return uri.getPath();
        }
        if (!"content".equalsIgnoreCase(scheme)) {
            throw new URISyntaxException(uri.toString(), "not a file or content Uri");
        }

        // Document Uris exist only from API 19. On older releases, or for a content Uri that is
        // not a document, the code skips to the generic _data query at the end.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            String authority = uri.getAuthority();
            if ("com.android.externalstorage.documents".equals(authority)) {
                // "primary:Movies/clip.mp4"
                String[] split = docId.split(":", 2);
                // The length check covers an id without a colon, which splits into a single
                // element. A volume other than "primary" gives null, since only the primary
                // storage root is known here.
                if ("primary".equalsIgnoreCase(split[0]) && split.length == 2) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
                return null;
            } else if ("com.android.providers.downloads.documents".equals(authority)) {
                // An id such as "raw:/storage/emulated/0/Download/a.mp4" already holds the path
                // after the four-character prefix.
                if (docId.startsWith("raw:")) {
                    return docId.substring(4);
                }
                Uri contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                return getDataColumn(context, contentUri, null, null);
            } else if ("com.android.providers.media.documents".equals(authority)) {
                // "video:42"
                String[] split = docId.split(":", 2);
                Uri contentUri;
                // The part before the colon picks the MediaStore table and the part after it is
                // the row id. For example, "video:42" queries the video table with _id=42, and an
                // unknown type such as "document" gives null.
                if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else {
                    return null;
                }
                return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
            }
        }
        // Also reached by a document Uri from any authority not handled above.
        return getDataColumn(context, uri, null, null);
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String path = null;
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                selection, selectionArgs, null);
        if (cursor != null) {
            try {
                // Only the first row is read. A null cursor or an empty result leaves path null,
                // and the finally block closes the cursor even when reading the column throws.
                if (cursor.moveToFirst()) {
                    path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                }
            } finally {
                cursor.close();
            }
        }
        return path;
    }
}
