/*
 * Callback taking no arguments whose back() returns a boolean.
 */
package miv.astudio.common.calls;

public interface CallRetBool {
	boolean back();
}
