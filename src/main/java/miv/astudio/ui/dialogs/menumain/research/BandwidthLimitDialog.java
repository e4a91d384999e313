/*
 * Shows and edits the bandwidth cap for either outgoing or incoming streams, chosen by the
 * dialog's integer argument. A switch turns the cap on or off; the stream class returns the active
 * BandwidthLimit, or null when off. A seek bar maps 0..1000 onto the maximum bandwidth, and a
 * numeric field sets the auto-random mode, which locks the seek bar. A self-reposting runnable
 * refreshes the measured rate every second until the dialog is dismissed.
 */
package miv.astudio.ui.dialogs.menumain.research;

import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.base.Modules;
import miv.astudio.common.P;
import miv.astudio.common.Pref;
import miv.astudio.common.Utils;
import miv.astudio.debug.BandwidthLimit;
import miv.astudio.debug.InputStreamEx;
import miv.astudio.debug.OutputStreamEx;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;
import miv.astudio.ui.dialogs.impl.DialogTools;
import miv.astudio.ui.utils.UITools;

public class BandwidthLimitDialog extends DialogFragmentEx
{
	private TextView twBandwidth, twCurrentLimit;
	private SeekBar seekBar;
	private EditText editTextInterval;
	private LinearLayout linearLayoutOutgoing;

	private BandwidthLimit bandwidthLimit;
	private boolean outFlag;

	@Override
	public void build()
	{
		// No argument or argument 0 selects outgoing; any other integer selects incoming, matching
		// the 0/1 sent by ConnectionsDialog.
		outFlag = !getParams().isArg() || getParams().getInt() == 0;
		bandwidthLimit = outFlag ? OutputStreamEx.getBandwidthLimit() : InputStreamEx.getBandwidthLimit();
		// The field is reset to "0" before enabling, so a re-enabled cap starts with auto-random
		// off and the seek bar at full scale.
		addSwitch(R.string.enable, bandwidthLimit != null, isChecked ->
		{
			if (isChecked)
			{
				editTextInterval.setText("0");
			}
			bandwidthLimit = outFlag ? OutputStreamEx.setEnabled(isChecked) : InputStreamEx.setEnabled(isChecked);
			DialogTools.setShow(linearLayoutOutgoing, isChecked);
			if (isChecked)
			{
				seekBar.setEnabled(true);
				seekBar.setProgress(1000);
				twCurrentLimit.setText(A.s(R.string.limit)
										+ ": " + A.s(R.string.not_set));
			}
		});
		linearLayoutOutgoing = addLinearLayoutV();
		DialogTools.setShow(linearLayoutOutgoing, bandwidthLimit != null);
		twCurrentLimit = addSmallTextView("");
		twCurrentLimit.setGravity(Gravity.CENTER);
		int progress = 1000;
		if (bandwidthLimit != null)
		{
			long limit = bandwidthLimit.getBandwidthLimit();
			if (limit > 0)
			{
				// Scales the current cap into seek-bar units, e.g. limit 4,500,000 of max
				// 10,000,000 gives progress 450.
				progress = (int)(1000L * limit / bandwidthLimit.getMaxBandwidth());
				twCurrentLimit.setText(A.s(R.string.limit)
										+ ": " + Utils.getBandwidthStr(limit));
			}
			else
			{
				twCurrentLimit.setText(A.s(R.string.limit)
										+ ": " + A.s(R.string.not_set));
			}
		}
		// The update is posted 1500 ms later, and the lambda reads bandwidthLimit only when it
		// runs, so a cap disabled in the meantime is skipped by the null check.
		seekBar = addSeekBar(progress, 1000, value -> Modules.getActivityHandler().postDelayed(() ->
		{
			if (bandwidthLimit == null) { return; }
			long bandwidth = bandwidthLimit.getMaxBandwidth();
			long newLimit = bandwidth * value / 1000L;
			// Stores 90% of the chosen fraction: max 10,000,000 at value 500 gives 5,000,000,
			// minus 500,000, so 4,500,000.
			bandwidthLimit.setBandwidthLimit(newLimit - newLimit / 10); // 90%
			twCurrentLimit.setText(A.s(R.string.limit)
									+ ": " + Utils.getBandwidthStr(bandwidthLimit.getBandwidthLimit()));
		}, 1500L));
		twBandwidth = addSmallTextView("");
		int autoRandom = bandwidthLimit == null ? 0 : bandwidthLimit.getAutoRandom();
		seekBar.setEnabled(autoRandom == 0);
		editTextInterval = addEditText(R.string.auto_random, Integer.toString(autoRandom));
		editTextInterval.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Empty, non-numeric or negative text counts as 0; 0 restores the cap to the maximum and
		// unlocks the seek bar, while any positive value locks it.
		UITools.setTextChangedListener(getDialogName(), editTextInterval, text ->
		{
			if (bandwidthLimit == null) { return; }
			int autoRandom2;
			try
			{
				autoRandom2 = Integer.parseInt(text);
			}
			catch (NumberFormatException ignore)
			{
				autoRandom2 = 0;
			}
			if (autoRandom2 < 0) { autoRandom2 = 0; }
			if (autoRandom2 == 0)
			{
				seekBar.setProgress(1000);
				bandwidthLimit.setBandwidthLimit(bandwidthLimit.getMaxBandwidth());
				twCurrentLimit.setText(A.s(R.string.limit)
										+ ": " + Utils.getBandwidthStr(bandwidthLimit.getMaxBandwidth()));
			}
			seekBar.setEnabled(autoRandom2 == 0);
			bandwidthLimit.setAutoRandom(autoRandom2);
		});
		setParent();
		// The first run fills the labels at once and then schedules itself every 1000 ms.
		updateThread.run();
		if (Pref.getBool(P.SHOW_DEBUG_INFO))
		{
			buildSmallDialog();
		}
		else
		{
			buildChild(outFlag ? R.string.limit_outgoing_bandwidth : R.string.limit_incoming_bandwidth);
		}
	}

	/**
	 * Swallowing exceptions keeps the polling alive; rescheduling stops only when isDismiss()
	 * reports true.
	 */
	private Runnable updateThread = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				if (bandwidthLimit != null)
				{
					long bandwidth = bandwidthLimit.getLastBandwidthBitsPerSec();
					twBandwidth.setText(A.s(outFlag ? R.string.outgoing_bandwidth : R.string.incoming_bandwidth) + ": " + Utils.getBandwidthStr(bandwidth));
					if (bandwidthLimit.getAutoRandom() != 0)
					{
						int progress = (int)(bandwidth * 1000L / bandwidthLimit.getMaxBandwidth());
						// The seek bar follows the measured rate only for values strictly inside
						// the scale, so 0 and full-scale readings leave it where it is.
						if (progress > 0 && progress < 1000)
						{
							seekBar.setProgress(progress);
						}
						twCurrentLimit.setText(A.s(R.string.limit)
												+ ": " + Utils.getBandwidthStr(bandwidth));
					}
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
