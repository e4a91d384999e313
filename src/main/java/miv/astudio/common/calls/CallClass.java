/*
 * Callback that receives a Class object through back().
 */
package miv.astudio.common.calls;

public interface CallClass {
	void back(Class<?> cls);
}
