/*
 * Tells the user to turn on live streaming for the account named in the string parameter, and
 * offers to open the live events page. The page opens through the package of the first browser
 * that findDefBrowserPackageName finds, or through the system's own choice of app when none is
 * found.
 */
package miv.astudio.services.youtube.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.Gravity;

import java.util.List;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.common.L;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;

public class YoutubeEnableDialog extends DialogFragmentEx {

	@Override
	public void build() {
		setTitle(R.string.attention);
		addTextView(A.s(R.string.enable_streaming) + " " + getParams().getStr() + ".").setGravity(Gravity.CENTER);

		setPositive(R.string.open_browser).setCallback(() -> {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/my_live_events"));
				// With no package found, the intent stays implicit and the system picks the app
				// that handles it.
				String packageName = findDefBrowserPackageName();
				if (packageName != null) {
					intent.setPackage(packageName);
				}
				getMainActivity().startActivity(intent);
			} catch (Exception e) {
				L.e(getDialogName(), "open", e);
			}
		});
		setNegative(R.string.cancel);
	}

	/**
	 * Asks the package manager which activities can view an https URL and returns the package of
	 * the first one listed. Returns null when there are none or when the query throws.
	 */
	public static String findDefBrowserPackageName() {
		try {
			PackageManager pm = A.getInstance().getPackageManager();
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			intent.setData(Uri.parse("https://test.com"));
			List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
			if (list.size() > 0) {
				return list.get(0).activityInfo.packageName;
			}
		} catch (Exception e) {
			L.e("YoutubeEnableDialog", "getStringResourceByName", e);
		}
		return null;
	}

}
