/*
 * Asks for the name of a new service whose type is picked by index from ServicesParams.getList(),
 * prefilled with that type's default name. For the YouTube type, a Google sign-in button replaces
 * the add and cancel buttons. Both paths run the same call, which asks the service controller to
 * create the service.
 */
package miv.astudio.ui.dialogs.services;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.SignInButton;

import miv.astudio.R;
import miv.astudio.base.MainActivity;
import miv.astudio.common.calls.Call;
import miv.astudio.core.service.ServiceParams;
import miv.astudio.core.service.ServicesParams;
import miv.astudio.services.youtube.YoutubeService;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;
import miv.astudio.ui.utils.UITools;

public class ServiceAddDialog extends DialogFragmentEx
{
	@Override
	public void build()
	{
		// Without an argument the first service type, index 0, is used.
		int serviceNum = getParams().isArg()?getParams().getInt():0;

		ServiceParams serviceParams = ServicesParams.getList().get (serviceNum);

		EditText et = addEditText (R.string.name, serviceParams.getDefName());
		et.requestFocus();

		setTitle (R.string.add_service);

		//@off
		Call add_call = () -> {
			// The name is read from the field when the call runs, not when the dialog is built.
			MainActivity mainActivity = getMainActivity();
			mainActivity.getMainActivityCommon().getMenuCtrl().getServiceCtrl()
						.createService (serviceParams, et.getText().toString());
		};
		if (serviceParams.getServiceClass() == YoutubeService.class) {
			final View youTubeSignIn = View.inflate (getMainActivity(), R.layout.google_sign_in, null);
			final SignInButton signBtn = youTubeSignIn.findViewById (R.id.sign_in_button);
			setGooglePlusButtonText (signBtn, "Sign in with Google");
			UITools.setClickListener (getDialogName(), signBtn, (view) -> {
				// The dialog closes before the service is created.
				dismiss();
				add_call.back();
			});
			addSpace (3);
			// The sign-in view goes in at index 0, with spacing around it.
			addView (youTubeSignIn, 0);
			addSpace();

		}
		else
		{
			setPositive (R.string.add).setCallback (add_call);
			setNegative (R.string.cancel);
		}//@on
	}

	/**
	 * Relabels only the first direct TextView child and stops there; if there is none, the button
	 * keeps its text.
	 */
	protected void setGooglePlusButtonText (SignInButton signInButton, String buttonText)
	{
		for (int i = 0; i < signInButton.getChildCount(); i++) {
			View v = signInButton.getChildAt (i);

			if (v instanceof TextView) {
				TextView tv = (TextView) v;
				tv.setText (buttonText);
				return;
			}
		}
	}
}
