/*
 * Settings dialog for one layer of a scene, taking the scene, the layer and the source parameters
 * as arguments 0, 1 and 2. It reuses the filters entry from SceneEditCreateDialog and adds a
 * fit-into-layer switch when the source supports it. A 500 ms timer refreshes the source buffer
 * whenever the layer's filter-update tick changes. The timer is cancelled on dismiss.
 */
package miv.astudio.ui.dialogs.scene;

import android.content.DialogInterface;

import java.util.Timer;

import miv.astudio.R;
import miv.astudio.base.Modules;
import miv.astudio.common.thread.ThreadEx;
import miv.astudio.core.decor.DecorCfg;
import miv.astudio.core.scene.cfg.LayerCfg;
import miv.astudio.core.scene.cfg.SceneCfg;
import miv.astudio.modules.config.Config;
import miv.astudio.modules.sources.SourceParams;
import miv.astudio.modules.sources.Sources;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;

public class SourceSettingsDialog extends DialogFragmentEx
{
	protected LayerCfg layerCfg;
	protected SceneCfg sceneCfg;
	protected SourceParams sourceParams;
	/**
	 * Last filter tick acted on; starting at 0 means the first poll updates the buffer if the
	 * decor's tick is already non-zero.
	 */
	private long updateFiltersTick;
	private Timer timerDecorUpdater;

	@Override
	public void build()
	{
		this.sceneCfg = (SceneCfg) getParams().get (0);
		this.layerCfg = (LayerCfg) getParams().get (1);
		this.sourceParams = (SourceParams) getParams().get (2);

		SceneEditCreateDialog.addDecorFilters (this, layerCfg);
		if (sourceParams.isFitLayerSupport()) {
			addSwitch (R.string.fit_into_layer, layerCfg.isFit(), (checked) -> {
				synchronized (Config.apply()) {
					layerCfg.setFit (checked);
				}
				// After the fit flag is saved, the parent gets a result and the scene is flagged
				// for update.
				apply();
				sceneCfg.setUpdate();
			});
		}
		setTitle (sourceParams.getSettingsName());
		setPositive (R.string.close);

		// Guards against starting a second timer if build runs again.
		if (timerDecorUpdater == null) {
			timerDecorUpdater = ThreadEx.startInterval (getDialogName(), 500, () -> {
				DecorCfg decorCfg = layerCfg.getDecorCfg();
				// The decor can be null; the buffer is rebuilt only when the tick has moved since
				// the last poll.
				if (decorCfg != null && decorCfg.getUpdateFiltersTick() != updateFiltersTick) {
					updateFiltersTick = decorCfg.getUpdateFiltersTick();
					Sources sourcesModule = Modules.getModule (Sources.class);
					sourcesModule.updateSourceBuffer (layerCfg.getType(), sceneCfg.getId(), layerCfg.getId());
				}
			});
		}
	}

	@Override
	public void onDismiss (DialogInterface dialog)
	{
		// Stops the interval so it no longer touches the layer after the dialog is gone.
		if (timerDecorUpdater != null) timerDecorUpdater.cancel();
		super.onDismiss (dialog);
	}

	public void apply()
	{
		setResult();
	}

	@Override
	public void onResult (Class <?> clazz, Object... params)
	{
		// Results from child dialogs such as the filter editors are passed on to this dialog's
		// parent.
		apply();
	}

}
