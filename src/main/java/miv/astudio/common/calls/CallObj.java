/*
 * Callback that receives one arbitrary object through back().
 */
package miv.astudio.common.calls;

public interface CallObj {
	void back(Object obj);
}
