/*
 * Edits one service passed as the argument: its name, whether it uses the common start button, and
 * whether it saves its start state. A list opens three sub-dialogs. Every change is written to the
 * config at once under the config lock; there is no save or cancel step.
 */
package miv.astudio.ui.dialogs.services;

import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Arrays;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.core.output.OutputCfgI;
import miv.astudio.core.service.Service;
import miv.astudio.core.service.ServiceCfg;
import miv.astudio.modules.config.Config;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;
import miv.astudio.ui.dialogs.impl.DialogTools;
import miv.astudio.ui.dialogs.stream.StreamsSettingDialog;
import miv.astudio.ui.utils.UITools;

public class ServiceSettingsDialog extends DialogFragmentEx
{
	private LinearLayout linearLayoutSaveStartState;

	@Override
	public void build()
	{
		Service service = (Service) getParams().get();
		ServiceCfg serviceCfg = service.getServiceCfg();
		EditText et = addEditText (R.string.name, service.getServiceCfg().getName());
		et.setSingleLine();
		// Each text change renames the service immediately.
		UITools.setTextChangedListener (getDialogName(), et, (nname) -> {

			synchronized (Config.apply()) {
				service.getServiceCfg().setName (nname);
			}
		});

		addSwitch (R.string.use_common_start_button, serviceCfg.useCommonStartButton(), (onOff) -> {
			synchronized (Config.apply()) {
				serviceCfg.setUseCommonStartButton (onOff);
			}
			// The save-state area shows only while the common start button is off. The service
			// buttons, shared start/stop and menu state are then refreshed.
			DialogTools.setShow (linearLayoutSaveStartState, !serviceCfg.useCommonStartButton());
			service.updateServiceButtonsMenuCtrl();
			service.getTask().getServicesManager().updateSharedStartStop();
			getMainActivity().getMainActivityCommon().getMenuCtrl().updateState();
		});

		linearLayoutSaveStartState = addLinearLayoutV();
		// Initial visibility follows the stored flag, matching the rule the switch applies later.
		DialogTools.setShow (linearLayoutSaveStartState, !serviceCfg.useCommonStartButton());
		addSwitch (R.string.save_start_button_state, serviceCfg.saveStartState(), (onOff) -> {
			synchronized (Config.apply()) {
				serviceCfg.setSaveStartState (onOff);
			}
		});
		setParent();
		OutputCfgI outputCfg = service.getServiceCfg().getOutputCfg();
		// The label order must match the switch cases: 0 is type settings, 1 is streams, 2 is the
		// output dialog.
		addChoiceListView (Arrays.asList (service.getServiceParams().getDefName() + " " + A.s (R.string.settings),
										  A.s (R.string.streams_setting),
										  A.s (outputCfg.getOutputDialogName())), (i) -> {
			switch (i) {
				case 0:
					show (service.getServiceParams().getUiSettingsDialogClass(), service);
					break;
				case 1:
					show (StreamsSettingDialog.class, service);
					break;
				case 2:
					show (outputCfg.getOutputDialogClass(), service);
					break;
			}
		});
		buildRoot (R.string.service_settings);
	}
}
