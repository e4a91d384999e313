/*
 * Callback that receives a string result and an object through back().
 */
package miv.astudio.common.calls;

public interface CallStrObj {
	void back(String result, Object object);
}
