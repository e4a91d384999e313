/*
 * Holds one listed entry: a display name, its lowercase form comp used for sorting, and a backing
 * object that is a File, a DocumentFile, or a document ID string under a tree root Uri. The Uri
 * and its encoded form are built on first request and cached.
 */
package miv.astudio.common.files;

import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

public class FileItem {
	public String name;
	public String comp;
	public Object obj;
	private String item;
	private Uri uri;
	private final Uri root;

	public FileItem(String name, Object obj) {
		this(name, obj, null);
	}

	public FileItem(String name, Object obj, Uri root) {
		if (name == null)
			name = "null";
		this.name = name;
		comp = name.toLowerCase();
		this.obj = obj;
		this.root = root;
	}

	public Uri getUri() {
		if (uri != null)
			return uri;
		// A null result is not cached, so an unknown backing type is checked again on every call.
		Uri uri = null;
		if (obj instanceof File)
			uri = Uri.fromFile((File) obj);
		else if (obj instanceof String)
			uri = DocumentsContract.buildDocumentUriUsingTree(root, (String) obj);
		else if (obj instanceof DocumentFile)
			uri = ((DocumentFile) obj).getUri();
		return this.uri = uri;
	}

	public String getEncodedFileItem() {
		if (item != null)
			return item;
		return item = PathUtil.getEncodedFileItem(false, getUri());
	}
}
