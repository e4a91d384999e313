/*
 * Wraps an object whose runtime class name must end in Cfg and throws otherwise; dup copies it
 * through Dupable, so the copy's class is checked again.
 */
package miv.astudio.common;

public class Clazz<T> implements Dupable<Clazz<T>> {
    private final T obj;
    private final String name;

    public Clazz(T obj) {
        this.name = obj.getClass().getName();
        if (!name.endsWith("Cfg")) {
            //No warning - throw!!!
            throw new RuntimeException("Bad name " + name);
        }
        this.obj = obj;
    }

    public String getName() {
        return name;
    }

    public T get() {
        return obj;
    }

    @Override
    public Clazz<T> dup() {
        if (!(obj instanceof Dupable)) {
            throw new RuntimeException("Not Dupable " + name);
        }
        return new Clazz(((Dupable) obj).dup());
    }
}
