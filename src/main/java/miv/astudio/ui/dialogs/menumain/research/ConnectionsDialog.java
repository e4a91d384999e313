/*
 * Controls the automatic disconnect cycle of connections and links to the two bandwidth-limit
 * dialogs. The switch, interval field and random check box write straight into the shared
 * AutoReconnect object. A runnable reposts itself every second to show the time left until the
 * dialog is dismissed.
 */
package miv.astudio.ui.dialogs.menumain.research;

import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.base.Modules;
import miv.astudio.debug.AutoReconnect;
import miv.astudio.debug.Connections;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;
import miv.astudio.ui.dialogs.impl.DialogTools;
import miv.astudio.ui.utils.UITools;

public class ConnectionsDialog extends DialogFragmentEx
{
	private TextView twTimeLeft;
	private LinearLayout linearLayoutReconnect;

	private AutoReconnect autoReconnect;

	@Override
	public void build()
	{
		autoReconnect = Connections.getAutoReconnect();
		addSwitch(R.string.auto_disconnect, autoReconnect.isEnabled(), isEnabled ->
		{
			autoReconnect.enable(isEnabled);
			DialogTools.setShow(linearLayoutReconnect, isEnabled);
		});
		linearLayoutReconnect = addLinearLayoutV();
		DialogTools.setShow(linearLayoutReconnect, autoReconnect.isEnabled());
		EditText editTextInterval = addEditText(R.string.disconnect_interval, Integer.toString(autoReconnect.getIntervalValue()));
		editTextInterval.setInputType(InputType.TYPE_CLASS_NUMBER);
		UITools.setTextChangedListener(getDialogName(), editTextInterval,
				text -> autoReconnect.setIntervalValue(Integer.parseInt(text)));
		addCheckBox(R.string.random, autoReconnect.isRandom(), autoReconnect::setRandom);
		addSpace(4);
		twTimeLeft = addSmallTextView(R.string.time_left);
		setParent();
		// The callback receives the chosen string resource id, which is mapped to the 0 (outgoing)
		// or 1 (incoming) argument BandwidthLimitDialog reads.
		addChoiceListView(Arrays.asList(R.string.limit_outgoing_bandwidth, R.string.limit_incoming_bandwidth), i ->
				show(BandwidthLimitDialog.class, i == R.string.limit_outgoing_bandwidth ? 0 : 1));
		updateThread.run();
		// disableDismiss keeps the dialog open after closing all connections, so the countdown
		// keeps updating.
		setNeutral(R.string.disconnect_all).disableDismiss().setCallback(Connections::closeAll);
		buildChild(R.string.connections);
	}

	private Runnable updateThread = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				// The countdown label is updated only while auto-disconnect is enabled; when
				// disabled, it keeps its last text.
				if (autoReconnect.isEnabled())
				{
					twTimeLeft.setText(A.s(R.string.time_left)
										+ ": " + autoReconnect.getLeftTime() + " sec.");
				}
			}
			catch (Exception ignore) {}
			if (!isDismiss())
			{
				Modules.getActivityHandler().postDelayed(this, 1000);
			}
		}
	};
}
