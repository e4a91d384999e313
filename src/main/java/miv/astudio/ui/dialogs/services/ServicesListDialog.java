/*
 * Lists the default names of all service types; picking one opens ServiceAddDialog with that index
 * and closes the list.
 */
package miv.astudio.ui.dialogs.services;

import java.util.LinkedList;
import java.util.List;

import miv.astudio.R;
import miv.astudio.core.service.ServiceParams;
import miv.astudio.core.service.ServicesParams;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;

public class ServicesListDialog extends DialogFragmentEx
{
	@Override
	public void build()
	{

		List <String> list = new LinkedList<>();

		// Same order as ServicesParams.getList(), so the chosen index maps straight to the type
		// ServiceAddDialog looks up.
		for (ServiceParams params : ServicesParams.getList()) {
			list.add (params.getDefName());
		}
		//@off
		addChoiceListView (list, (num) -> {
			show (ServiceAddDialog.class, num);
			dismiss();
		});
		//@on
		buildRoot (R.string.add_service);
	}
}
