/*
 * Converts between content or file Uris, filesystem paths and a compact encoded item string, and
 * lists image files in a folder given in that encoding. An encoded item is one hex flag digit,
 * where flag 1 marks a folder, followed by a filesystem path when flag 2 is set or a Uri
 * marshalled with ParcelableUtil otherwise. getEncodedFileItem builds these strings through
 * getPath, and the other public methods read them back. Several methods log or swallow failures
 * and return null or a partial list instead of throwing.
 */
package miv.astudio.common.files;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedList;

import miv.astudio.base.A;
import miv.astudio.common.L;
import miv.astudio.common.ParcelableUtil;

public class PathUtil {
    private static final String TAG = "PathUtil";
    /**
     * Resolves a Uri to a filesystem path, or returns null. External storage documents map
     * straight to a path. Downloads and media documents are rewritten to a queryable Uri (media
     * also gets an _id selection) and then, like any content Uri, queried for the DATA column.
     */
    public static String getPath(Context context, Uri uri) throws URISyntaxException {
        try {
            boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
            String selection = null;
            String[] selectionArgs = null;
            if (isKitKat && DocumentsContract.isDocumentUri(context.getApplicationContext(), uri)) {
                if (isExternalStorageDocument(uri)) {
                    String docId = DocumentsContract.getDocumentId(uri);
                    // Document IDs here have the form volume:relative path, so
                    // "primary:Pictures/a.jpg" gives the external storage directory plus
                    // "/Pictures/a.jpg". The volume part is not used, and an ID without a colon
                    // throws into the outer catch.
                    String[] split = docId.split(":");
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                } else if (isDownloadsDocument(uri)) {
                    String id = DocumentsContract.getDocumentId(uri);
                    // The document ID is parsed as a number; a non-numeric ID throws and ends in
                    // the outer catch, which returns null.
                    uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                } else if (isMediaDocument(uri)) {
                    String docId = DocumentsContract.getDocumentId(uri);
                    String[] split = docId.split(":");
                    // The prefix before the colon picks the media table and the part after it
                    // becomes the _id argument, so "image:42" queries Images with _id=42.
                    String type = split[0];
                    if ("image".equals(type)) {
                        uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(type)) {
                        uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(type)) {
                        uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }
                    selection = "_id=?";
                    selectionArgs = new String[]{
                            split[1]
                    };
                }
            }
            if ("content".equalsIgnoreCase(uri.getScheme())) {
                Cursor cursor = null;
                try {
                    String[] projection = {MediaStore.Images.Media.DATA};
                    // A null cursor makes the next line throw; the inner catch then falls through
                    // to return null.
                    cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    if (cursor.moveToFirst()) {
                        return cursor.getString(column_index);
                    }
                } catch (Exception e) {
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            } else if ("file".equalsIgnoreCase(uri.getScheme()))
                return uri.getPath();
            return null;
        } catch (Exception e) {
            L.e(TAG, "getPath", e);
        }
        return null;
    }

    private static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Opens a stream for a FileItem, File, DocumentFile or encoded item string. Any other type
     * fails the String cast with ClassCastException. A FileItem whose Uri cannot be built falls
     * back to its backing object.
     */
    public static InputStream openInputStream(Object object) throws IOException {
        if (object instanceof FileItem) {
            FileItem item = (FileItem) object;
            Uri uri = item.getUri();
            if (null != uri)
                return A.getInstance().getContentResolver().openInputStream(uri);
            object = item.obj;
        }
        if (object instanceof File)
            return new FileInputStream((File) object);
        else if (object instanceof DocumentFile)
            return A.getInstance().getContentResolver().openInputStream(((DocumentFile) object).getUri());
        String encodedItem = (String) object;
        // The first character is the hex flag digit. "2/x.png" gives flags 2, which opens the path
        // "/x.png", while a leading "0" means a marshalled Uri follows.
        int flags = Integer.parseInt(encodedItem.substring(0, 1), 16);
        if ((flags & 1) != 0) // if folder
            throw new IOException("This is folder");
        String item = encodedItem.substring(1);
        if ((flags & 2) != 0) // if file
            return new FileInputStream(item);
        // Unmarshalling can give null, which is reported as an IOException naming the encoded
        // text.
        Uri uri = ParcelableUtil.unmarshall(item, Uri.CREATOR);
        if (uri == null)
            throw new IOException("Bad uri " + item);
        return A.getInstance().getContentResolver().openInputStream(uri);
    }

    /**
     * Tests flag bit 1; an empty string or a non-hex first character throws.
     */
    public static boolean isFolder(String encodedItem) {
        int flags = Integer.parseInt(encodedItem.substring(0, 1), 16);
        return (flags & 1) != 0;
    }

    /**
     * Only Uri-form items hold a granted permission to release; path items are skipped and a
     * failed release is ignored.
     */
    public static void releasePersistableUriPermission(String encodedItem) {
        int flags = Integer.parseInt(encodedItem.substring(0, 1), 16);
        if ((flags & 2) == 0) {
            Uri uri = ParcelableUtil.unmarshall(encodedItem.substring(1), Uri.CREATOR);
            if (uri != null) {
                try {
                    A.getInstance().getContentResolver().releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Exception e) {
                }
            }
        }
    }

    public static String getFileName(String encodedItem) {
        return getFileName(Integer.parseInt(encodedItem.substring(0, 1), 16), encodedItem.substring(1));
    }

    public static String getFileName(int flags, String item) {
        String fileName;
        try {
            if ((flags & 2) == 0) {
                Uri uri = ParcelableUtil.unmarshall(item, Uri.CREATOR);
                if (uri != null)
                    item = URLDecoder.decode(uri.toString(), StandardCharsets.UTF_8.name());
                else
                    item = null;
            }
            if (item != null && item.contains("/"))
                fileName = item.substring(item.lastIndexOf("/") + 1);
            else
                fileName = item;
        } catch (Exception e) {
            L.e(TAG, "getFileName", e);
            fileName = null;
        }
        return fileName;
    }

    /**
     * Encodes a Uri as the flag digit plus one of two forms. The filesystem path is used when
     * getPath resolves it under external storage and the file exists; otherwise the marshalled Uri
     * is used. Flags never exceed 3, so the hex prefix is always one digit.
     */
    public static String getEncodedFileItem(boolean isFolder, Uri uri) {
        try {
            int flags = 0;
            if (isFolder)
                flags |= 1;
            String path = PathUtil.getPath(A.getInstance(), uri);
            boolean add;
            if (path != null) {
                try {
                    add = path.startsWith(Environment.getExternalStorageDirectory().getPath());
                } catch (Exception e) {
                    L.e(TAG, "getExternalStorageDirectory", e);
                    add = false;
                }
            } else
                add = false;
            if (add && new File(path).exists()) { // if file
                flags |= 2;
            } else {
                path = ParcelableUtil.marshall(uri);
                try {
                    // A persistable read grant lets the stored Uri be opened again after the app
                    // restarts; a failure is logged and the encoding is still returned.
                    A.getInstance().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Exception e) {
                    L.e(TAG, "takePersistableUriPermission", e);
                }
            }
            return Integer.toHexString(flags) + path;
        } catch (Exception e) {
            L.e(TAG, "getEncodedItem", e);
        }
        return null;
    }


    public static LinkedList<FileItem> getFolderImageFiles(String encodedFolder) {
        return getFolderFiles(encodedFolder, "image/");
    }

    /**
     * Appends entries of the tree's root folder whose MIME type starts with mimePre, storing the
     * document ID as the FileItem object and the tree Uri as its root. Cursor columns 0, 1 and 2
     * follow the projection order: ID, name, type.
     */
    private static void getUriDirectoryEntries(LinkedList<FileItem> list, Uri treeUri, String mimePre) {
        try {
            Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
            Cursor cursor = A.getInstance().getContentResolver().query(childrenUri, new String[]{
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_MIME_TYPE,
            }, null, null, null);
            // A null cursor leaves the list unchanged, which lets getFolderFiles fall back to
            // DocumentFile.
            if (cursor == null)
                return;
            try {
                while (cursor.moveToNext()) {
                    // Directories carry a directory MIME type, so an image prefix skips them. A
                    // null type throws and stops the scan, keeping the entries added so far.
                    if ((cursor.getString(2)).startsWith(mimePre))
                        list.add(new FileItem(cursor.getString(1), cursor.getString(0), treeUri));
                }
            } finally {
                try {
                    cursor.close();
                } catch (Exception ignore) {
                }
            }
        } catch (Exception e) {
            L.e(TAG, "getUriDirectoryEntries", e);
        }
    }

    /**
     * Lists files in an encoded folder whose MIME type starts with mimePre, sorted by lowercase
     * name. A path folder is read with File, with each type guessed from the extension. A Uri
     * folder is read through DocumentsContract, then through DocumentFile if that found nothing.
     * Errors are logged, and whatever was collected is still sorted and returned.
     */
    private static LinkedList<FileItem> getFolderFiles(String encodedFolder, String mimePre) {
        LinkedList<FileItem> list = new LinkedList<>();
        try {
            int flags = Integer.parseInt(encodedFolder.substring(0, 1), 16);
            if ((flags & 2) != 0) { // if file
                File file = new File(encodedFolder.substring(1));
                // A missing folder or an unreadable listing throws here and yields an empty list
                // through the catch below.
                if (!file.exists())
                    throw new IOException("Folder does not exist or access is denied");
                // A path that exists but is not a directory gives an empty list.
                if (file.isDirectory()) {
                    File[] files = file.listFiles();
                    if (files == null)
                        throw new IOException("Access is denied");
                    for (File item : files) {
                        if (item.isFile() && item.exists()) {
                            String filename = item.getName();
                            int dot = filename.lastIndexOf('.');
                            // The extension is the text after the last dot, so "a.JPEG" gives
                            // "JPEG"; names without a dot are skipped.
                            String extension = dot < 0 ? null : filename.substring(dot + 1);
                            if (extension == null)
                                continue;
                            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                            if (type != null && type.startsWith(mimePre)) {
                                list.add(new FileItem(filename, item));
                            }
                        }
                    }
                }
            } else {
                Uri uriContent = ParcelableUtil.unmarshall(encodedFolder.substring(1), Uri.CREATOR);
                if (uriContent != null) {
                    try {
                        // The grant is taken again on every listing; a failure is logged and
                        // listing still goes ahead.
                        A.getInstance().getContentResolver().takePersistableUriPermission(uriContent, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (Exception e) {
                        L.e(TAG, "takePersistableUriPermission", e);
                    }
                    getUriDirectoryEntries(list, uriContent, mimePre);
                    // The DocumentFile fallback runs only when the first query added nothing,
                    // including when it failed before adding any entry.
                    if (list.isEmpty()) {
                        DocumentFile file = DocumentFile.fromTreeUri(A.getInstance(), uriContent);
                        if (file != null) {
                            if (!file.exists())
                                throw new IOException("Folder does not exist or access is denied");
                            if (file.isDirectory()) {
                                for (DocumentFile item : file.listFiles()) {
                                    String type = item.getType();
                                    if (item.isFile() && item.exists() && null != type && type.startsWith(mimePre)) {
                                        list.add(new FileItem(item.getName(), item));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            L.e(TAG, "getFolderFiles", e);
        }
        // comp is the lowercase name, so the order ignores case; equal names keep their order
        // because Collections.sort is stable.
        Collections.sort(list, (o1, o2) -> o1.comp.compareTo(o2.comp));
        return list;
    }
}
