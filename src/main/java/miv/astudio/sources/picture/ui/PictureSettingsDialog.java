/*
 * Settings page for a picture layer. It offers an entry to the picture list, a numeric slideshow
 * interval and an animated transitions switch. Each change is written to the config under the
 * Config.apply() lock and then applied.
 */
package miv.astudio.sources.picture.ui;

import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import miv.astudio.R;
import miv.astudio.common.Utils;
import miv.astudio.modules.config.Config;
import miv.astudio.sources.picture.PictureLayerCfg;
import miv.astudio.ui.custom.ChoiceListView;
import miv.astudio.ui.dialogs.scene.SourceSettingsDialog;
import miv.astudio.ui.utils.UITools;

public class PictureSettingsDialog extends SourceSettingsDialog {

	private PictureLayerCfg pictureLayerCfg;

	@Override
	public void build() {

		super.build();
		pictureLayerCfg = (PictureLayerCfg) layerCfg.getSourceCfg();
		ChoiceListView choiceListView = addChoiceListView();
		List<String> contentList = pictureLayerCfg.getContentList();
		// The label reads "add pictures" while the list is empty and "pictures list" otherwise.
		// Both open the same list dialog.
		choiceListView.add(contentList.isEmpty() ? R.string.add_pictures : R.string.pictures_list, () -> {
			show(PictureListDialog.class, pictureLayerCfg);
		});

		EditText intervalSlideShow = addEditText(R.string.slideshow_interval, pictureLayerCfg.getSlideshowInterval() + "");
		intervalSlideShow.setInputType(InputType.TYPE_CLASS_NUMBER);
		UITools.setTextChangedListener(getDialogName() + " int", intervalSlideShow, s -> {
			// Empty text and text equal to the stored value are ignored, so re-entering the same
			// number does not re-apply. The numeric input type limits the text to digits for
			// parsing.
			if (s.length() > 0 && !Utils.equals(s, pictureLayerCfg.getSlideshowInterval() + "")) {
				synchronized (Config.apply()) {
					pictureLayerCfg.setSlideshowInterval(Integer.parseInt(s));
				}
				apply();
			}
		});
		TextView t = addSmallTextView(R.string.zero_show_disabled);
		t.setGravity(Gravity.END);

		addSwitch(R.string.animated_transitions, pictureLayerCfg.isAnimatedTransitions(), b -> {
			synchronized (Config.apply()) {
				pictureLayerCfg.setAnimatedTransitions(b);
			}
			apply();
		});
	}
}
