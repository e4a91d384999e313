/*
 * Shows live status for a service output in a scrollable text view. As a Runnable it reposts
 * itself on the activity handler every 500 ms until the dialog is dismissed. Each pass builds
 * fresh spannable text: URL, extra info, status word, stream info, duration and recent error. The
 * neutral button runs the output's command and is enabled only while the stream buffer reports
 * streaming.
 */
package miv.astudio.ui.dialogs.services;

import android.widget.TextView;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.base.Modules;
import miv.astudio.common.L;
import miv.astudio.common.SpannableSB;
import miv.astudio.common.Utils;
import miv.astudio.common.thread.MessagesHandler;
import miv.astudio.common.thread.ThreadEx;
import miv.astudio.core.output.OutputBase;
import miv.astudio.core.service.ServiceOutput;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;

public class ServiceInformationDialog extends DialogFragmentEx implements Runnable
{
	private TextView tv;
	private ServiceOutput serviceOutput;
	private SpannableSB str;

	private void setInfo()
	{
		String url = serviceOutput.getURL();
		if (url != null && url.length() > 0) {
			str.head (R.string.url).append (url).rn();
		}

		SpannableSB additionDialogInfo = serviceOutput.additionDialogInfo();
		if (additionDialogInfo != null) str.append (additionDialogInfo);

		int stringNum;
		// Not working gives stopped. Working and connected gives working. Working, not connected
		// and waiting gives listening. Anything else gives connecting.
		if (serviceOutput.isServiceWorking()) {
			if (serviceOutput.isConnectionState()) {
				stringNum = R.string.working;
			} else if (serviceOutput.isServiceWaiting()) {
				stringNum = R.string.listening;
			} else {
				stringNum = R.string.connecting;
			}
		} else {
			stringNum = R.string.stopped;
		}

		str.head (R.string.status).append (A.s (stringNum).toLowerCase()).rn();
		boolean streaming = false;
		OutputBase outputBase = serviceOutput.getStreamBuffer();
		if (outputBase != null) {
			// The return value of addInfo decides whether the command button is enabled.
			streaming = outputBase.addInfo (str, serviceOutput);
		}

		getDialogButtons().getNeutral().setEnabled (streaming);

		long durationTick = serviceOutput.getDurationTick();

		if (durationTick > 0) {
			// The tick is divided by 1,000,000 before formatting, so 90,000,000 becomes 90.
			str.head (serviceOutput.isStarted()?R.string.duration:R.string.last_duration).append (Utils.getTimeIntervalStr (
					durationTick / 1000000)).rn();
		}

		// The cast makes the product long: 30 * 1,000,000,000 = 30,000,000,000, which would
		// overflow int.
		String errorStr = serviceOutput.getErrorStr((long) 30 * 1000000000);
		if (errorStr != null) {
			str.head (R.string.last_error).append (errorStr).rn();
		}
		// Drops the final character, the trailing line break that rn() adds after each entry.
		str.delete (str.length() - 1, str.length());
	}

	@Override
	public void run()
	{
		try {
			// Ends the refresh loop once the dialog is dismissed.
			if (isDismiss()) return;

			str = new SpannableSB();
			setInfo();
			tv.setText (str, TextView.BufferType.SPANNABLE);

			MessagesHandler handler = Modules.getActivityHandler();
			// With no handler, refreshing stops after this pass.
			if (handler != null) handler.postDelayed (this, 500);
		} catch (Exception e) {
			// An exception is logged and also ends the loop, since nothing is reposted.
			L.e (getDialogName(), "run", e);
		}
	}

	@Override
	public void build()
	{
		serviceOutput = (ServiceOutput) getParams().get();
		// A null output leaves the dialog without content.
		if (serviceOutput == null) return;
		addHorizontalScroll();
		tv = addTextView ("");
		buildRoot (R.string.information);
		//@off
		setNeutral (serviceOutput.getServiceCfg().getOutputCfg().getCommandButtonName())
			.setCallback (() -> {
				// The command runs on a background thread. The label is cleared and the button
				// disabled right away, and disableDismiss keeps the dialog open.
				OutputBase streamBuffer = serviceOutput.getStreamBuffer();
				ThreadEx.start (getDialogName(), () -> {
					if (streamBuffer != null) streamBuffer.pressedCommandButton();
				});
				serviceOutput.setLabel ("");
				getDialogButtons().getNeutral().setEnabled (false);
			})
			.disableDismiss()
			.setEnabled (false);
		//@on
		run();
	}
}
