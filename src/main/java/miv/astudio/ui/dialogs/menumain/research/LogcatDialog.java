/*
 * Shows the collected log text in a full-width dialog, with a button that reloads it.
 */
package miv.astudio.ui.dialogs.menumain.research;

import android.widget.TextView;

import miv.astudio.R;
import miv.astudio.common.L;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;

public class LogcatDialog extends DialogFragmentEx
{
	private TextView tv;

	@Override
	public void build()
	{
		buildFullWidthDialog();
		tv = addSmallTextView(L.getLogs());
		// The negative button is relabelled Refresh and replaces the text with a fresh read.
		setNegative(R.string.refresh).setCallback(() -> tv.setText(L.getLogs()));
	}
}
