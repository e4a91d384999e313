/*
 * Lists every scene, marks the one currently shown and lets the user reorder them or switch to one
 * by tapping it. Scenes that no task refers to can also be deleted after confirmation. rebuild
 * clears the body and redraws everything from the current config. It runs from build and again
 * from onResult, so the list refreshes after a scene is created or a removal is confirmed.
 */
package miv.astudio.ui.dialogs.scene;

import java.util.List;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.base.MainActivity;
import miv.astudio.base.Modules;
import miv.astudio.core.scene.cfg.SceneCfg;
import miv.astudio.core.task.TaskCfg;
import miv.astudio.modules.Core;
import miv.astudio.modules.config.Config;
import miv.astudio.modules.config.RootCfg;
import miv.astudio.ui.custom.ChoiceListView;
import miv.astudio.ui.dialogs.common.ConfirmDialog;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;

public class ScenesManagerDialog extends DialogFragmentEx
{
	public void rebuild()
	{
		// Clearing first keeps repeated rebuilds from stacking duplicate entries.
		body.removeAllViews();
		Config configModule = Modules.getModule (Config.class);
		List <SceneCfg> scenesList = configModule.getRootCfg().getScenes();
		List <TaskCfg> taskCfgList = configModule.getRootCfg().getTasks();
		SceneCfg sceneCfgCurrent = RootCfg.getShowSceneCfg();

		ChoiceListView choiceListView = addChoiceListView();
		choiceListView.enableMove (scenesList);

		for (SceneCfg sceneCfg : scenesList) {
			//@off
			ChoiceListView.PMenu menu = choiceListView.add (sceneCfg.getName(),
								sceneCfg.equals (sceneCfgCurrent),
								() -> {
									// Tapping the current scene only closes the dialog. Any other
									// scene is assigned to the active task and shown.
									if (!sceneCfg.equals (sceneCfgCurrent)) {
										Core coreModule = Modules.getModule (Core.class);
										coreModule.getScenesManager().setSceneForActiveTask (sceneCfg.getId());
										getMainActivity().getMainActivityCommon().getSceneCtrl().changeScene (sceneCfg.getId());
										MainActivity mainActivity = getMainActivity();
										if (mainActivity != null) mainActivity.getMainActivityCommon().getMenuCtrl().updateState();
									}
									dismiss();
								});
			//@on
			boolean usedByTask = false;
			// Stops at the first task whose scene id matches.
			for (TaskCfg taskCfg : taskCfgList) {
				if (taskCfg.getSceneId() == sceneCfg.getId()) {
					usedByTask = true;
					break;
				}
			}
			// only scenes not assigned to any task can be removed
			if (!usedByTask) {
				//@off
				menu.add (R.string.remove,
						  () -> show (ConfirmDialog.class, A.s (R.string.remove_scene))
						  .setResultCallBack ((params) -> {
							  // The runtime scene is deleted before its config entry is removed
							  // under the config lock.
							  Core coreModule = Modules.getModule (Core.class);
							  coreModule.getScenesManager().deleteScene (sceneCfg.getId());
							  synchronized (Config.apply()) {
								  RootCfg rootCfg = configModule.getRootCfg();
								  rootCfg.deleteScene (sceneCfg.getId());
							  }
						  }));
				//@on
			}
		}
	}

	@Override
	public void onResult (Class <?> clazz, Object... params)
	{
		// Any child result, such as a confirmed removal or a new scene, redraws the list.
		rebuild();
	}

	@Override
	public void build()
	{
		rebuild();
		setTitle (R.string.scenes);
		setPositive (R.string.close);
		setNegative (R.string.create_scene).setCallback (() -> show (SceneEditCreateDialog.class));
	}
}
