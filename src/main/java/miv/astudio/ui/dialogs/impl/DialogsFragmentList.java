/*
 * Keeps a registry of DialogFragmentParams for the open dialogs, looked up by tag. create adds an
 * entry and remove drops it. A counter limits how many error dialogs are shown at once. check
 * compares the registry with the activity's fragment manager and logs any entry or tagged fragment
 * that has no match on the other side.
 */
package miv.astudio.ui.dialogs.impl;

import androidx.fragment.app.Fragment;

import java.util.LinkedList;

import miv.astudio.base.MainActivity;
import miv.astudio.common.L;
import miv.astudio.common.Utils;

public class DialogsFragmentList {

	private static final String TAG = "DialogsFragmentList";

	private LinkedList<DialogFragmentParams> dlgParamsList = new LinkedList<>();

	private int showErrorDialogCount = 0;

	public boolean addErrorDialog() {
		// Allows up to three error dialogs: calls made while the count is 0, 1 or 2 return true
		// and increment it, and later calls return false. Each true result should be paired with
		// removeErrorDialog.
		if (showErrorDialogCount > 2) {
			return false;
		}
		showErrorDialogCount++;
		return true;
	}

	public void removeErrorDialog() {
		showErrorDialogCount--;
	}

	public boolean existsDialogByClass(Class<? extends DialogFragmentEx> dialogClass) {
		// The trailing underscore matches the "Class_suffix" tag format, so "pkg.Dlg_1" matches
		// Dlg but not DlgOther.
		String cls = dialogClass.getName() + "_";
		for (DialogFragmentParams p : dlgParamsList) {
			if (p.getTag().startsWith(cls)) {
				return true;
			}
		}
		return false;
	}

	public DialogFragmentParams create(String tag, String parentTag, Object... args) {
		// Duplicate tags are not rejected. getByTag then returns the earliest matching entry.
		DialogFragmentParams params = new DialogFragmentParams(tag, parentTag, args);
		dlgParamsList.add(params);
		return params;
	}

	public void remove(DialogFragmentParams params) {
		dlgParamsList.remove(params);
	}

	public DialogFragmentParams getByTag(String tag) {
		for (DialogFragmentParams p : dlgParamsList) {
			if (p.getTag().equals(tag)) {
				return p;
			}
		}
		return null;
	}


	/**
	 * Debug check
	 * @param where
	 * @param dialog
	 */
	public void check(String where, DialogFragmentEx dialog) {

		// The activity must be a MainActivity. A detached dialog is skipped.
		MainActivity activity = (MainActivity) dialog.getActivity();
		if (activity == null) {
			return;
		}
		for (DialogFragmentParams p : dlgParamsList) {
			if (!Utils.equals(dialog.getTag(), p.getTag())) {
				continue;
			}
			Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(p.getTag());
			if (fragment == null) {
				L.e(TAG, "check fragment not found " + where + " " + p.getTag());
			}
			break;
		}

		// Reports every tagged fragment that has no registry entry. Untagged fragments are
		// ignored.
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {

			if (fragment.getTag() == null) {
				continue;
			}

			boolean find = false;
			for (DialogFragmentParams p : dlgParamsList) {
				if (Utils.equals(fragment.getTag(), p.getTag())) {
					find = true;
					break;
				}
			}

			if (!find) {
				L.e(TAG, "check params not found " + where + " " + fragment.getTag());
			}
		}
	}
}
