/*
 * Child dialog listing the image files inside the folder entry selected in the layer config.
 * Tapping a file stores its position as subSelPos, bolds that row and reports the result.
 */
package miv.astudio.sources.picture.ui;

import android.view.Gravity;
import android.widget.TextView;

import miv.astudio.common.files.FileItem;
import miv.astudio.common.files.PathUtil;
import miv.astudio.sources.picture.PictureLayerCfg;
import miv.astudio.ui.custom.ChoiceListView;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;

public class PictureFolderListDialog extends DialogFragmentEx {

	private ChoiceListView choiceListView;
	private PictureLayerCfg pictureLayerCfg;
	private int index = 0;

	@Override
	public void build() {

		pictureLayerCfg = (PictureLayerCfg) getParams().get();
		// selPos picks which content list entry is treated as the folder.
		String path = pictureLayerCfg.getContentList().get(pictureLayerCfg.getSelPos());

		buildChild(PathUtil.getFileName(path));
		choiceListView = addChoiceListView();

		try {
			for (FileItem file : PathUtil.getFolderImageFiles(path)) {
				addFile(file.name);
			}
		} catch (Exception e) {
			TextView textView = addTextView(e.getMessage());
			textView.setGravity(Gravity.CENTER);
		}
	}

	private void addFile(String fileName) {

		if (fileName != null) {
			// The index is copied so that each row's callback keeps its own position. index counts
			// only added rows, so positions match the rows shown.
			int i = index;
			choiceListView.add(fileName, index == pictureLayerCfg.getSubSelPos(), () -> {
				pictureLayerCfg.setSubSelPos(i);
				choiceListView.clearBold();
				choiceListView.setBoldByIndex(i);
				setResult();
			}).disableSubSign();
			index++;
		}
	}
}
