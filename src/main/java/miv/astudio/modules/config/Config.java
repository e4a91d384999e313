/*
 * Owns the app's RootCfg. open() loads it from preference JSON and runs version migrations, or
 * builds a default with one task and one scene; close() writes it back. Changes are persisted
 * through the static apply(), which throttles writes: it schedules a commit on a Timer two seconds
 * later and drops further calls within 1.5 seconds of that scheduling. The live instance is kept
 * in a static field from construction until close, so apply() saves nothing outside that window.
 */
package miv.astudio.modules.config;

import java.util.Timer;
import java.util.TimerTask;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.base.Module;
import miv.astudio.base.Modules;
import miv.astudio.common.Json;
import miv.astudio.common.L;
import miv.astudio.common.P;
import miv.astudio.common.Pref;
import miv.astudio.common.thread.ThreadEx;
import miv.astudio.core.scene.cfg.RectCfg;
import miv.astudio.ui.dialogs.common.MessageBoxDialog;

public class Config extends Module {
    private static Config inst;
    private static String TAG = "Config";
    private RootCfg rootCfg;

    private Timer timer;
    private long lastsaveTick = 0;

    private boolean resetFlag = false;

    public Config() {
        super(TAG);
        inst  = this;
    }

    /**
     * Returns the instance so callers can synchronize on the same lock that commit() and save()
     * use; with no instance, the new Object's lock guards nothing.
     */
    public static Object apply() {
        if(inst != null) {
            inst.save();
            return inst;
        }
        return new Object();
    }

    @Override
    public boolean open() throws Exception {
        this.timer  = new Timer(TAG);
        String str = Pref.getStr(P.DATA_CFG);
        if(str != null) {
            try {
                rootCfg = Json.fromJsonTasks(str);
                ConfigAppVersionMod.processConfig(rootCfg);
            } catch (Exception ex) {
                // The dialog appears only when parsing itself failed; if the migration throws, the
                // parsed config is kept.
                if(rootCfg == null)
                    A.show(MessageBoxDialog.class, A.s(R.string.settings_been_reset));

                L.e(TAG, "open " + str, ex);
            }
        }
        if(rootCfg == null) {
            rootCfg = new RootCfg();

            // The default scene rect is (0, 0, 65536, 65536).
            rootCfg.createTask("Main", rootCfg.createScene("Default", "dev_camera", new RectCfg(0,0, 1<<16, 1<<16)));
            // The default goes through a JSON round trip, so it is built by the same
            // deserialization path as a loaded config.
            rootCfg = Json.fromJsonTasks(Json.toJson(rootCfg));
        }
        return true;
    }

    private void commit() {
        try {
            // Serialization holds the instance lock, which is shared with save() and the apply()
            // lock in getSourceCfg; Pref.commit runs outside it.
            synchronized (this) {
                Pref.putStr(P.DATA_CFG, Json.toJson(rootCfg));
            }
            Pref.commit();
        } catch (Exception e) {
            L.e(TAG, "run", e);
        }
    }

    public RootCfg getRootCfg() {
        return rootCfg;
    }

    /**
     * Looks up the config stored for classType. If none exists, it creates one with the no-arg
     * constructor and stores it under the apply() lock, which also schedules a save. It returns
     * null for a null class or when creation fails.
     */
    public static <T> T getSourceCfg(Class<T> classType) {
        T res = null;
        if (classType != null) {
            Module module = Modules.getModule(Config.class);
            try {
                res = (T) ((Config) module).getRootCfg().getSources().get(classType);
            } catch (Exception ex) {
                L.e(TAG, "getSourceCfg", ex);
            }

            if (res == null) {
                try {
                    res = classType.newInstance();
                    synchronized (apply()) {
                        ((Config) module).getRootCfg().getSources().put(res);
                    }
                } catch (Exception ex) {
                    L.e(TAG, "getSourceCfg newInstance", ex);
                }
            }
        }
        return res;
    }

    synchronized private void save() {
        // Example: a call at 0 s sets the guard to 1.5 s and commits at 2 s. A call at 1 s is
        // dropped but is covered, because that commit serializes the state as of 2 s. A call at
        // 1.6 s schedules another commit.
        if(System.nanoTime() > lastsaveTick) {
            lastsaveTick = System.nanoTime() + 1500L * 1000000L;

            timer.schedule(new TimerTask(){
                @Override
                public void run() {
                    // Sets the TAG handler on the Timer thread that runs the commit.
                    ThreadEx.setUncaughtException(TAG);
                    commit();
                }
            }, 2000);
        }
    }

    public void reset() {
        // Only marks the config; the stored data is removed in close().
        this.resetFlag = true;
    }

    @Override
    public void close() throws Exception {
        timer.cancel();
        commit();

        // Removal follows the final commit, so the next open() finds no data and builds the
        // default config.
        if(resetFlag) {
            Pref.remove(P.DATA_CFG);
            Pref.commit();
        }

        inst = null;
    }
}
