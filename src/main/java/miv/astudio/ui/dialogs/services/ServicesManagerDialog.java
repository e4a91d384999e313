/*
 * Lists the services of the currently shown task, with reordering and confirmed removal. rebuild
 * redraws from the task's services manager. onResult rebuilds the list, or closes the dialog once
 * no service is left. The add button goes through the type list only when there is more than one
 * service type.
 */
package miv.astudio.ui.dialogs.services;

import androidx.fragment.app.FragmentActivity;

import java.util.List;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.base.MainActivity;
import miv.astudio.base.Modules;
import miv.astudio.core.service.Service;
import miv.astudio.core.service.ServiceCfg;
import miv.astudio.core.service.ServicesManager;
import miv.astudio.core.service.ServicesParams;
import miv.astudio.modules.Core;
import miv.astudio.modules.config.Config;
import miv.astudio.modules.config.RootCfg;
import miv.astudio.ui.custom.ChoiceListView;
import miv.astudio.ui.dialogs.common.ConfirmDialog;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;

public class ServicesManagerDialog extends DialogFragmentEx
{
	private ServicesManager servicesManager;

	public void rebuild()
	{
		body.removeAllViews();
		ChoiceListView choiceListView = addChoiceListView();
		// Moving an item down swaps it with the next one in the task config. With fixPos 1,
		// [A,B,C] becomes [A,C,B], and the service menu is moved to match.
		choiceListView.enableMove ((fixPos) -> {
			Config.apply();
			List <ServiceCfg> services = RootCfg.getShowTaskCfg().getServicesList();
			services.add (fixPos + 1, services.remove (fixPos));
			getMainActivity().getMainActivityCommon().getMenuCtrl().moveServiceMenuDown (fixPos);
		}, servicesManager.getServicesList());

		for (Service service : servicesManager.getServicesList()) {
			//@off
			choiceListView.add (service.getServiceCfg().getName())
						  .add (R.string.remove,
								() -> show (ConfirmDialog.class, A.s (R.string.remove_service))
										.setResultCallBack ((params)->{
											// The activity can be null once the dialog is
											// detached; removal then does nothing.
											FragmentActivity activity = getActivity();
											if (activity != null) {
												((MainActivity) activity).getMainActivityCommon().getMenuCtrl().getServiceCtrl()
															.removeService (service);
											}
										}));
			//@on
		}
	}

	@Override
	public void onResult (Class <?> clazz, Object... params)
	{
		// Closes instead of showing an empty list after the last service is removed.
		if (servicesManager.isEmpty()) dismiss();
		else rebuild();
	}

	@Override
	public void build()
	{
		servicesManager = Modules.getModule (Core.class).getTasksManager().getShowTask().getServicesManager();
		rebuild();
		//@off
		setTitle (R.string.services);
		setPositive (R.string.close);
		setNegative (R.string.add_service).setCallback (()-> {
			// With a single type, the list is skipped, since ServiceAddDialog falls back to index
			// 0.
			show (ServicesParams.getList().size() > 1?ServicesListDialog.class:ServiceAddDialog.class);
		});
		//@on
	}
}
