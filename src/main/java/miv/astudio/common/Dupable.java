/*
 * Declares dup, whose result Clazz.dup wraps as the duplicate.
 */
package miv.astudio.common;

public interface Dupable<T> {
    public T dup();
}
