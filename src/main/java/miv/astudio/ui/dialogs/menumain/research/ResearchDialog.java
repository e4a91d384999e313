/*
 * Top menu of research tools: connections, codec information, device information and, when
 * available, camera details.
 */
package miv.astudio.ui.dialogs.menumain.research;

import java.util.LinkedList;

import miv.astudio.R;
import miv.astudio.common.DeviceInfo;
import miv.astudio.sources.camera.camapi1.Camera1Impl;
import miv.astudio.ui.dialogs.common.WidthTextViewDialog;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;

public class ResearchDialog extends DialogFragmentEx
{
	@Override
	public void build()
	{
		LinkedList<Integer> list = new LinkedList<>();
		list.add(R.string.connections);
		list.add(R.string.codecs_info);
		list.add(R.string.information);
		// The camera entry is added only when camera parameters were obtained.
		if (Camera1Impl.getCameraParameters() != null)
		{
			list.add(R.string.camera);
		}
		addChoiceListView(list, i ->
		{
			// The callback receives the string resource id of the chosen item, so the switch can
			// match it directly.
			switch (i)
			{
				case R.string.connections:
					show(ConnectionsDialog.class);
					break;

				case R.string.codecs_info:
					show(CodecsTypesListDialogs.class);
					break;

				case R.string.information:
					// A new DeviceInfo is built on each pick, so the text reflects the state at
					// that moment.
					show(WidthTextViewDialog.class, new DeviceInfo().getInfo());
					break;

				case R.string.camera:
					show(WidthTextViewDialog.class, DeviceInfo.getCamera());
					break;
			}
		});
		buildChild(R.string.research);
	}
}
