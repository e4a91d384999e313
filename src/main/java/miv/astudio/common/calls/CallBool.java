/*
 * Callback that receives one boolean result through back().
 */
package miv.astudio.common.calls;

public interface CallBool {
	void back(boolean result);
}
