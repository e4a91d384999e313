/*
 * Holds the state of one dialog: its tag, its parent's tag, positional arguments, an arbitrary
 * extra object, result and dismiss callbacks, and the live DialogFragmentEx. The callback setters
 * return this so they can be chained. setResult first calls the result callback, then finds the
 * parent fragment by parentTag and passes the result to its onResult. The typed getters check the
 * index and type, and throw RuntimeException on a mismatch.
 */
package miv.astudio.ui.dialogs.impl;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import miv.astudio.common.L;
import miv.astudio.common.calls.Call;
import miv.astudio.common.calls.CallObjs;

public class DialogFragmentParams {

	private static final String TAG = "DialogFragmentParams";
	private String tag;
	private String parentTag;
	private Object[] args;
	private Object staticObject;

	private CallObjs resultCall = null;
	private Call dismissCall = null;   // dismiss event
	private DialogFragmentEx dialogFragmentEx;

	public void setStaticObject(Object staticObject) {
		this.staticObject = staticObject;
	}

	@SuppressWarnings("unchecked")
	public <T> T getStaticObject() {
		// Unchecked cast. A wrong T shows up as a ClassCastException where the caller assigns the
		// result.
		return (T) staticObject;
	}

	public static interface CallDialogFragmentParams {
		public void back(DialogFragmentParams dialogParams);
	}

	public DialogFragmentParams(String tag, String parentTag, Object... args) {
		this.tag = tag;
		this.parentTag = parentTag;
		this.args = args;
	}

	public DialogFragmentParams setResultCallBack(CallObjs call) {
		resultCall = call;
		return this;
	}

	/**
	 * Destroy event, called for any way of close dialog
	 * @param call
	 * @return
	 */
	public DialogFragmentParams setDismissCallBack(Call call) {
		dismissCall = call;
		return this;
	}

	public void destroyDialog() {
		// An exception from the dismiss callback is logged with this dialog's tag and not
		// rethrown.
		try {
			if (dismissCall != null) {
				dismissCall.back();
			}

		} catch (Exception e) {
			L.e(TAG, "destroyDialog " + tag, e);
		}
	}

	public String getTag() {
		return tag;
	}

	public void setResult(AppCompatActivity appCompatActivity, Class<?> fragmentClass, Object[] result) {
		// Both steps share one try block, so an exception in resultCall skips the parent
		// notification. The parent must be a DialogFragmentEx; any other fragment type fails the
		// cast and is only logged.
		try {
			if (resultCall != null) {
				resultCall.back(result);
			}
			Fragment fragment = findFragmentByTag(appCompatActivity, parentTag);
			if (fragment != null) {
				DialogFragmentEx frag = (DialogFragmentEx) fragment;
				frag.onResult(fragmentClass, result);
			}
		} catch (Exception e) {
			L.e(TAG, "setResult " + tag, e);
		}
	}

	public static Fragment findFragmentByTag(AppCompatActivity appCompatActivity, String tag) {
		// A null tag returns null without querying the fragment manager. Lookup exceptions are
		// logged and also give null.
		if (tag == null) {
			return null;
		}
		try {
			return appCompatActivity.getSupportFragmentManager().findFragmentByTag(tag);
		} catch (Exception e) {
			L.e(TAG, "findFragmentByTag " + tag, e);
			return null;
		}
	}

	public int getInt() {
		return getInt(0);
	}

	public int getInt(int i) {
		// Requires a non-null Integer at index i. A missing index throws before the type is
		// checked.
		if (args == null || args.length <= i) {
			throw new RuntimeException("getInt not found " + i);
		}
		if (!(args[i] instanceof Integer)) {
			throw new RuntimeException("getInt not Integer " + i + " " + args[i].getClass().getName());
		}
		return (int) args[i];
	}
	public String getStr() {
		return getStr(0);
	}

	public String getStr(int i) {
		if (args == null || args.length <= i) {
			throw new RuntimeException("getStr not found " + i);
		}
		// A null entry passes this check and is returned as null.
		if (args[i] != null && !(args[i] instanceof String)) {
			throw new RuntimeException("getStr not String " + i + " " + args[i].getClass().getName());
		}
		return (String) args[i];
	}
	public <T> T get() {
		return get(0);
	}

	@SuppressWarnings("unchecked")
	public <T> T get(int i) {
		if (args == null || args.length <= i) {
			throw new RuntimeException("get not found " + i);
		}
		// Only the index is checked here. A wrong T fails at the caller's assignment.
		return (T) args[i];
	}

	public boolean isArg() {
		return isArg(0);
	}
	public boolean isArg(int i) {
		// A slot holding null still counts as present here, whereas isExists requires a non-null
		// value.
		return args != null && args.length > i;
	}

	public boolean isExists() {
		return isExists(0);
	}

	public boolean isExists(int i) {
		return args != null && args.length > i && args[i] != null;
	}

	public boolean getBool(int i) {
		// A missing or null entry gives false. A non-Boolean entry throws ClassCastException.
		return args != null && args.length > i && args[i] != null && (boolean) args[i];
	}

	public String getParentTag() {
		return parentTag;
	}

	public void setActiveDialog(DialogFragmentEx dialogFragmentEx) {
		this.dialogFragmentEx = dialogFragmentEx;
	}

	public DialogFragmentEx getActiveDialog() {
		return dialogFragmentEx;
	}
}
