/*
 * Callback that receives one int result through back().
 */
package miv.astudio.common.calls;

public interface CallInt {
	void back(int result);
}
