/*
 * Callback that receives any number of objects as varargs through back().
 */
package miv.astudio.common.calls;

public interface CallObjs {
	void back(Object... objs);
}
