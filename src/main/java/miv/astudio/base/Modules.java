/*
 * Builds the program's module set at startup and tears it down at exit. The constructor creates
 * every class in AppConfig.MODULES through its no-argument constructor and opens it. Only modules
 * whose open returns true are kept in modulesHash, keyed by their class. A second pass then calls
 * init on the kept modules in list order, so every open finishes before any init starts. The
 * static field modules points at the latest instance, and the static getters reach modules and
 * handlers through it. close ends and closes the kept modules in reverse list order.
 */
package miv.astudio.base;

import java.util.HashMap;

import miv.astudio.common.L;
import miv.astudio.common.thread.MessagesHandler;

/**
 * Creates, opens and initializes the modules listed in AppConfig.MODULES
 * and closes them in reverse order.
 */
public class Modules {
    private static final String TAG = "Modules";

    /**
     * Set in the constructor before any module opens, so modules can already call the static
     * getters during their own open and init.
     */
    private static volatile Modules modules;

    /**
     * Null until setActivityHandler is called; volatile so a value written on one thread is seen
     * by readers on another.
     */
    private volatile MessagesHandler activityHandler;
    private volatile MessagesHandler serviceHandler;
    /**
     * Holds only modules whose open returned true; every access locks on this map itself.
     */
    private final HashMap<Class<?>, Module> modulesHash = new HashMap<>();

    public Modules(MessagesHandler serviceHandler) {
        this.serviceHandler = serviceHandler;

        modules = this;

        //Create
        try {
            for(Class classMng : AppConfig.MODULES) {
                Module mng = null;
                try {
                    mng = (Module)classMng.newInstance();
                } catch (Exception e) {
                    L.e(TAG, "newInstance", e);
                }
                if (mng != null)
                    try {
                        boolean result = mng.open();
                        if (result)
                            synchronized (modulesHash) {
                                modulesHash.put(classMng, mng);
                                L.i(TAG, "open " + mng.getTag());
                                // Clearing mng marks success, so the cleanup below runs only for a
                                // module whose open returned false or threw.
                                mng = null;
                            }
                        else
                            L.e(TAG, "Error open " + mng.getTag());
                    } catch (Exception e) {
                    L.e(TAG, "open " + mng.getTag(), e);
                }
                // A module that failed to open is shut down again
                if (mng != null)
                    try {
                        mng.end();
                        mng.close();
                    } catch (Exception e) {
                    L.e(TAG, "close2 " + mng.getTag(), e);
                }
            }

            //Init: modules are ready for work
            for(Class classMng : AppConfig.MODULES) {
                synchronized (modulesHash) {
                    try {
                        Module mng = (Module) modulesHash.get(classMng);
                        if (mng != null) {
                            mng.init();
                            L.i(TAG, "init " + mng.getTag());
                        }
                    } catch (Exception e) {
                        L.e(TAG, "init " + classMng.getName(), e);
                    }
                }
            }
        } catch (Exception e) {
            L.e(TAG, TAG, e);
        }
    }

    public void setActivityHandler(MessagesHandler activityHandler) {
        this.activityHandler = activityHandler;
    }

    public static MessagesHandler getActivityHandler() {
        if (modules != null)
            return modules.activityHandler;
        return null;
    }

    public static MessagesHandler getServiceHandler() {
        if (modules == null)
            return null;
        return modules.serviceHandler;
    }

    /**
     * Looks up through the latest instance and yields null for a missing class; while modules are
     * still opening, later entries of AppConfig.MODULES and failed ones are not found.
     */
    public static <T extends Module> T getModule(Class<T> classMng) {
        return modules.getModuleInst(classMng);
    }

    private <T extends Module> T getModuleInst(Class<T> classMng) {
        synchronized (modulesHash) {
            Module mng = modulesHash.get(classMng);
            if (mng == null)
                L.e(TAG, "Module not found " + classMng.getName());
            return (T) mng;
        }
    }

    public Object getInfo() {
        HashMap<String, Object> ret = new HashMap<>();
        try {
            for (Class classMng : AppConfig.MODULES) {
                synchronized (modulesHash) {
                    Module mng = null;
                    try {
                        mng = (Module) modulesHash.get(classMng);
                        // One module's failure is caught here so the rest still report; null
                        // results are left out of the map keyed by tag.
                        Object obj = mng.getInfo();
                        if (obj != null)
                            ret.put(mng.getTag(), obj);
                    } catch (Exception e) {
                        L.e(TAG, "getInfo " + classMng.getName(), e);
                    }
                }
            }
        } catch (Exception e) {
            L.e(TAG, "getInfo", e);
        }
        return ret;
    }

    public synchronized void close() {
        // Walks the list in reverse of creation order; each module is read under the lock but
        // ended and closed outside it.
        for (int i = AppConfig.MODULES.length - 1; i >= 0; i--) {
            Class classMng = AppConfig.MODULES[i];
            Module mng = null;
            synchronized (modulesHash) {
                mng = (Module) modulesHash.get(classMng);
            }
            if (mng != null)
                try {
                    mng.end();
                    mng.close();
                } catch (Exception e) {
                    L.e(TAG, "close " + mng.getTag(), e);
                }
        }
    }
}
