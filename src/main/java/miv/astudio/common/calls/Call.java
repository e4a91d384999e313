/*
 * Callback with no arguments and no result, invoked through back().
 */
package miv.astudio.common.calls;

public interface Call {
	void back();
}
