/*
 * Edits the layer's content list. Two buttons open the system document picker for a folder or for
 * several images, and each picked URI is encoded and appended once. Rows can be selected,
 * reordered and removed, and tapping the already selected folder opens its file list. Config
 * changes run inside synchronized(Config.apply()) and are followed by setResult.
 */
package miv.astudio.sources.picture.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.common.L;
import miv.astudio.common.files.PathUtil;
import miv.astudio.modules.config.Config;
import miv.astudio.sources.picture.PictureLayerCfg;
import miv.astudio.ui.custom.ChoiceListView;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;
import miv.astudio.ui.utils.PermissionsRequester;

public class PictureListDialog extends DialogFragmentEx {

	private PictureLayerCfg pictureLayerCfg;
	/**
	 * Index of the first entry added by the latest pick, or -1 when none was added. It is reset by
	 * openFilePicker and set by addItem.
	 */
	private int firstSelPos;

	@Override
	public void build() {

		clear();
		PermissionsRequester.check(b -> {
		}, Manifest.permission.READ_EXTERNAL_STORAGE);

		LinearLayout linearLayout = addLinearLayoutV();
		// The layout is turned horizontal, and weight 1 on both buttons splits the row evenly.
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		Button folderButton = addButton(R.string.add_folder, () -> {
			openFilePicker(true);
		});
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) folderButton.getLayoutParams();
		params.weight = 1;
		Button filesButton = addButton(R.string.add_files, () -> {
			openFilePicker(false);
		});
		params = (LinearLayout.LayoutParams) filesButton.getLayoutParams();
		params.weight = 1;
		setParent();

		// When the second parameter is true, the dialog shows its own title and an Add button
		// instead of being built as a child.
		boolean buildChild = getParams().getBool(1);
		if (!buildChild) {
			buildChild(R.string.pictures_list);
		} else {
			setTitle(R.string.pictures_list);
			setPositive(R.string.add);
		}

		pictureLayerCfg = (PictureLayerCfg) getParams().get();
		List<String> contentList = pictureLayerCfg.getContentList();
		ChoiceListView choiceListView = addChoiceListView();
		choiceListView.setIndexListener((index) -> {
			// Tapping another row selects it. Tapping the selected row opens the folder file list
			// only when flag bit 1 is set, e.g. flag "1" or "3".
			if (index != pictureLayerCfg.getSelPos()) {
				synchronized (Config.apply()) {
					pictureLayerCfg.setSelPos(index);
					choiceListView.clearBold();
					choiceListView.setBoldByIndex(index);
				}
				setResult();
			} else {
				String t = contentList.get(index);
				t = t.substring(0, 1);
				int type = Integer.parseInt(t, 16);
				if ((type & 1) != 0) {
					show(PictureFolderListDialog.class, pictureLayerCfg);
				}
			}
		});
		// If the moved index equals selPos, selPos increases by one. If it is the entry just
		// before selPos, selPos decreases by one. Other moves leave selPos unchanged.
		choiceListView.enableMove((index) -> {
			if (index == pictureLayerCfg.getSelPos()) {
				synchronized (Config.apply()) {
					pictureLayerCfg.setSelPos(pictureLayerCfg.getSelPos() + 1);
				}
				setResult();
			} else if (index == pictureLayerCfg.getSelPos() - 1) {
				synchronized (Config.apply()) {
					pictureLayerCfg.setSelPos(pictureLayerCfg.getSelPos() - 1);
				}
				setResult();
			}
		}, contentList);

		int i = 0;
		for (String s : contentList) {
			String fileName = PathUtil.getFileName(s);
			if (fileName != null) {
				ChoiceListView.PMenu pMenu = choiceListView.add(fileName, i == pictureLayerCfg.getSelPos(), i, null)
						.add(R.string.remove, () -> {
							synchronized (Config.apply()) {
								// The entry is looked up by value, since moves and earlier
								// removals shift positions. E.g. with 3 entries and selPos 2,
								// removing index 2 sets selPos to 1. Removing index 0 with selPos
								// 1 sets it to 0. A removal after the selection leaves it
								// unchanged.
								int index = contentList.indexOf(s);
								choiceListView.remove(index);
								contentList.remove(s);
								if (index >= contentList.size()) {
									pictureLayerCfg.setSelPos(contentList.size() > 0 ? contentList.size() - 1 : 0);
								} else if (index <= pictureLayerCfg.getSelPos()) {
									pictureLayerCfg.setSelPos(pictureLayerCfg.getSelPos() > 0 ? pictureLayerCfg.getSelPos() - 1 : 0);
								}
								if (contentList.size() > 0) {
									choiceListView.clearBold();
									choiceListView.setBoldByIndex(pictureLayerCfg.getSelPos());
								}
							}
							setResult();
							// The removed entry's URI permission is released after the config is
							// updated.
							PathUtil.releasePersistableUriPermission(s);
						});
				if (!PathUtil.isFolder(s)) {
					pMenu.disableSubSign();
				}
			}
			i++;
		}
	}

	private void addItem(boolean isFolder, Uri uri) {

		String encodedFileItem = PathUtil.getEncodedFileItem(isFolder, uri);
		if (encodedFileItem != null) {
			List<String> list = pictureLayerCfg.getContentList();
			// Already listed entries are skipped, so picking the same item twice adds nothing.
			if (!list.contains(encodedFileItem)) {
				// The first new entry is remembered so that it becomes the selection after the
				// pick.
				if (firstSelPos == -1) {
					firstSelPos = list.size();
				}
				list.add(encodedFileItem);
			}
		}
	}

	private void openFilePicker(boolean isFolder) {

		firstSelPos = -1;
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		if (isFolder) {
			// Folder picking replaces the intent with a tree request. File picking allows several
			// images.
			intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
		} else {
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
			intent.setType("image/*");
		}
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		String title = A.s(isFolder ? R.string.choose_folder : R.string.choose_files);
		intent = Intent.createChooser(intent, title);

		A.getStartActivityForResult().requestResult(intent, false, (requestCode, resultCode, data) -> {
			try {
				if (resultCode == Activity.RESULT_OK) {
					synchronized (Config.apply()) {
						// A single pick arrives in getData and a multiple pick in getClipData, so
						// for files both are read.
						Uri treeUri = data.getData();
						if (treeUri != null) {
							addItem(isFolder, treeUri);
						}
						if (!isFolder) {
							ClipData clipData = data.getClipData();
							if (clipData != null) {
								for (int i = 0; i < clipData.getItemCount(); i++) {
									ClipData.Item item = clipData.getItemAt(i);
									if (item != null) {
										treeUri = item.getUri();
										if (treeUri != null) {
											addItem(isFolder, treeUri);
										}
									}
								}
							}
						}
						// The dialog is refreshed on the UI thread, and only when the active
						// dialog has not been dismissed. The first new entry is selected before
						// the rebuild.
						A.getActivityInstance().runOnUiThread(activity -> {
							if (activity != null) {
								DialogFragmentEx parent = getParams().getActiveDialog();
								if (!parent.isDismiss()) {
									if (firstSelPos != -1) {
										synchronized (Config.apply()) {
											pictureLayerCfg.setSelPos(firstSelPos);
										}
									}
									parent.setResult();
									parent.build();
									parent.scrollToBottom();
								}
							}
						});
					}
				}
			} catch (Exception e) {
				// Picker failures are logged instead of propagating into the result callback.
				L.e(getDialogName(), "requestResult", e);
			}
		});
	}

	@Override
	public void onResult(Class<?> resultFrom, Object... args) {

		// A result from a child dialog is passed up as this dialog's result.
		setResult();
	}
}
