/*
 * Builds one dialog that either creates a scene or edits an existing one, depending on whether an
 * integer scene id arrives as the argument and matches a stored scene. A text-change listener on
 * the name field drives the button state. In create mode the positive button stays disabled until
 * a non-empty, changed name is typed. In edit mode, extra entries open filter, active-layer,
 * timestamp and background-colour sub-dialogs. Confirming a create makes the scene, switches the
 * active task to it and opens the layer-source picker; confirming an edit capitalises and saves
 * the name.
 */
package miv.astudio.ui.dialogs.scene;

import android.widget.EditText;

import miv.astudio.R;
import miv.astudio.base.MainActivity;
import miv.astudio.base.Modules;
import miv.astudio.common.Utils;
import miv.astudio.core.decor.DecorCfg;
import miv.astudio.core.scene.cfg.SceneCfg;
import miv.astudio.modules.Core;
import miv.astudio.modules.config.Config;
import miv.astudio.ui.custom.ChoiceListView;
import miv.astudio.ui.dialogs.decor.TimestampDialog;
import miv.astudio.ui.dialogs.decor.VideoFilterGroupDialog;
import miv.astudio.ui.dialogs.decor.VideoFiltersListDialog;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;
import miv.astudio.ui.dialogs.misc.ColorPickerExDialog;
import miv.astudio.ui.utils.UITools;

public class SceneEditCreateDialog extends DialogFragmentEx
{
	/**
	 * Scene name at open time, empty when creating; the listener compares typed text against this
	 * original.
	 */
	private String name = "";
	private EditText et;
	private SceneCfg sceneCfg;

	/**
	 * Adds a choice list whose filters entry opens the group dialog when the decor has no filters
	 * yet, otherwise the filter list dialog. The list is returned so callers such as
	 * SourceSettingsDialog can append entries.
	 */
	public static ChoiceListView addDecorFilters (final DialogFragmentEx dialog, DecorCfg.DecorI decorI)
	{
		ChoiceListView choiceListView = dialog.addChoiceListView();
		choiceListView.add(R.string.filters,
				() -> dialog.show (decorI.getDecorCfg()
										 .getFilterCfgList()
										 .isEmpty()?VideoFilterGroupDialog.class:VideoFiltersListDialog.class, decorI.getDecorCfg()));
		return choiceListView;
	}

	@Override
	public void build()
	{
		Config configModule = Modules.getModule (Config.class);

		// An id that matches no scene leaves sceneCfg null, so the dialog falls back to create
		// mode.
		if (getParams().isArg()) {
			sceneCfg = configModule.getRootCfg().getSceneCfgById (getParams().getInt());
			if (sceneCfg != null) {
				name = sceneCfg.getName();
			}
		}

		et = addEditText (R.string.name, name);
		// Posted so the cursor moves to the end only after the view is laid out.
		et.post (() -> et.setSelection (name.length()));
		UITools.setTextChangedListener (getDialogName(), et, (name) -> {

			// The listener can fire before the dialog buttons exist.
			if (getDialogButtons().getPositive().getButton() == null) return;

			// The lambda parameter shadows the field, so this.name is the original. With original
			// "Intro", typing "Intro" or "" gives false and "Intro2" gives true.
			boolean namesNotEquals = (!name.equals (this.name) && !name.equals (""));

			if (sceneCfg == null) {
				getPositive().getButton().setEnabled (namesNotEquals);
			} else {
				getDialogButtons().getNegative().getButton().setEnabled (namesNotEquals);
				getPositive().setText (namesNotEquals?R.string.save:R.string.close);
			}
		});
		et.requestFocus();
		et.setSingleLine();

		if (sceneCfg != null) {
			ChoiceListView choiceListView = addDecorFilters (this, sceneCfg);
			// The active-layer choice only makes sense with at least two layers.
			if (sceneCfg.getLayers().size() > 1) {
				choiceListView.add(R.string.active_layer, () -> show (SceneActiveLayerDialog.class, sceneCfg));
			}
			// The background-colour entry after this ORs in 0xff000000, so the picker starts from
			// an opaque colour; the picked Integer is written back under the config lock.
			choiceListView.add(R.string.timestamp, () -> show (TimestampDialog.class));
			//@off
			choiceListView.add(R.string.background_color,
					() -> show (ColorPickerExDialog.class,
								(sceneCfg.getDecorCfg().getBackgroundColor() | 0xff000000),
								false)
					.setResultCallBack (
							(params) -> {synchronized (Config.apply()) {sceneCfg.getDecorCfg().setBackgroundColor ((Integer)params[0]);}}));
			//@on
		}

		setTitle (sceneCfg == null?R.string.create_scene:R.string.scene_settings);

		setPositive (sceneCfg == null?R.string.create:R.string.close).setCallback (() -> {
			if (sceneCfg == null) {
				synchronized (Config.apply()) {
					// Runs under the lock on the object Config.apply() returns, like every config
					// write in this dialog.
					sceneCfg = configModule.getRootCfg().createScene (et.getText().toString(), null, null);
				}
				final Core coreModule = Modules.getModule (Core.class);
				coreModule.getScenesManager().setSceneForActiveTask (sceneCfg.getId());
				// All dialogs close before the main activity switches to the new scene and the
				// layer-source picker opens with "add".
				dismissAll();
				MainActivity mainActivity = getMainActivity();
				if (mainActivity != null) {
					mainActivity.getMainActivityCommon().getSceneCtrl().changeScene (sceneCfg.getId());
					mainActivity.getMainActivityCommon().getMenuCtrl().initEditorButtons();
					show (LayerSourceListDialog.class, "add");
				}
			} else {
				name = et.getText().toString();
				// Upper-cases the first letter, so "intro" becomes "Intro". The name is saved only
				// when it is non-empty and differs from the stored one.
				if (name.length() > 0 && !Utils.equals (name = name.substring (0, 1).toUpperCase() + name.substring (1), sceneCfg.getName())) {
					synchronized (Config.apply()) {
						sceneCfg.setName (name);
					}
					MainActivity mainActivity = getMainActivity();
					if (mainActivity != null) {
						mainActivity.getMainActivityCommon().getMenuCtrl().getMenuScene().updateScene();
					}
				}
				// The result is reported even when the name did not change, so the parent can
				// refresh.
				setResult();
			}
		});
		setNegative (R.string.cancel);
		// Cancel starts disabled in edit mode; the listener enables it once the name differs.
		if (sceneCfg != null) getDialogButtons().getNegative().setEnabled (false);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Done in onStart because the positive button only exists after start; the text listener
		// enables it later.
		if (sceneCfg == null) {
			getDialogButtons().getPositive().getButton().setEnabled (false);
		}
	}
}
