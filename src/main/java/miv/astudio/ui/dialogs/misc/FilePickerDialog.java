/*
 * Launches the system document picker for images, with multiple selection allowed, and offers a
 * static helper that turns a content or file Uri into a filesystem path. getPath recognises three
 * document providers by authority. External storage ids become a path under the external storage
 * directory. Downloads ids become a public_downloads row Uri. Media ids select the image, video or
 * audio table plus an _id selection. The resulting content Uri is then queried for its DATA
 * column, file Uris return their path, and anything else yields null.
 */
package miv.astudio.ui.dialogs.misc;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import miv.astudio.base.A;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;
import miv.astudio.ui.utils.StartActivityForResult;

public class FilePickerDialog extends DialogFragmentEx {

    @Override
    public void build() {
        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE limits the picker to documents that can be
        // opened as streams.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setType("image/*");
        Intent chooser = Intent.createChooser(intent, "Choose directory");

        StartActivityForResult startActivityForResult = A.getStartActivityForResult();
        startActivityForResult.requestResult(chooser, new StartActivityForResult.Call() {
            @Override
            public void back(int requestCode, int resultCode, Intent data) {
            }
        });
    }

    public static String getPath(Uri uri) {
        // DocumentsContract exists from API 19, so document Uris are only recognised from that
        // level.
        boolean needToCheckUri = (Build.VERSION.SDK_INT >= 19);
        String selection = null;
        String[] selectionArgs = null;

        if (needToCheckUri && DocumentsContract.isDocumentUri(A.getInstance().getApplicationContext(), uri)) {
            if (isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // Only split[1], the part after the first colon, is appended to the external
                // storage directory; for example, "primary:DCIM/a.jpg" gives ".../DCIM/a.jpg".
                final String[] split = docId.split(":");
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            } else if (isDownloadsDocument(uri)) {
                final String id = DocumentsContract.getDocumentId(uri);
                // A Downloads document id that parses as a long becomes the row id in
                // public_downloads; any other id yields null.
                final long rowId;
                try {
                    rowId = Long.parseLong(id);
                } catch (NumberFormatException e) {
                    return null;
                }
                uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), rowId);
            } else if (isMediaDocument(uri)) {
                // Media document ids have the form "type:id"; for example, "image:42" selects the
                // Images table with the selection _id=? and the argument "42".
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String type = split[0];

                if ("image".equals(type)) {
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                // The _id selection is set whatever the type is, so for a type other than the
                // three, the original document Uri is queried with it.
                selection = "_id=?";
                selectionArgs = new String[]{split[1]};
            }
        }

        // This is reached both by document Uris rewritten above and by plain content Uris;
        // selection and selectionArgs stay null unless the media branch set them.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = null;
            try {
                cursor = A.getInstance().getContentResolver()
                        .query(uri, projection, selection, selectionArgs, null);
                // A null cursor, a missing DATA column or any other exception falls into the empty
                // catch, so the method then returns null.
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                // Only the first row is read; an empty result returns null.
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } catch (Exception e) {
            } finally {
                // The cursor is closed on every path, including after the early return from the
                // first row.
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }

        return null;
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }
}
