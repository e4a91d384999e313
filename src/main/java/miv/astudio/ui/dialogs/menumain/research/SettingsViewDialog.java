/*
 * Shows settings text through the inherited dialog, plus a button that clears all preferences.
 */
package miv.astudio.ui.dialogs.menumain.research;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.common.Pref;
import miv.astudio.ui.dialogs.common.WidthTextViewDialog;

public class SettingsViewDialog extends WidthTextViewDialog
{
	@Override
	public void build()
	{
		super.build();
		setNeutral(R.string.clear_settings).setCallback(() ->
		{
			// Preferences are cleared first, then the app exits.
			Pref.clear();
			A.exit();
		});
	}

}
