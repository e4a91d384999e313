/*
 * Callback that receives one string result through back().
 */
package miv.astudio.common.calls;

public interface CallStr {
	void back(String result);
}
