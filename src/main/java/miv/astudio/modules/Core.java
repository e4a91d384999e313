/*
 * Module that owns one scene manager and one task manager, created in init and handed out through
 * getters. Open does no work, and both debug info and close visit scenes first, then tasks.
 */
package miv.astudio.modules;

import miv.astudio.base.Module;
import miv.astudio.core.scene.ScenesManager;
import miv.astudio.core.task.TasksManager;

public class Core extends Module {

    private static final String TAG = "Core";

    public Core() {
        super(TAG);
    }

    private ScenesManager scenesManager;
    private TasksManager tasksManager;


    /**
     * Must run before any getter, getDebugInfo or close, because the managers stay null until
     * then.
     */
    @Override
    public void init() throws Exception {
        scenesManager = new ScenesManager();
        tasksManager = new TasksManager();
    }

    public ScenesManager getScenesManager() {
        return scenesManager;
    }
    public TasksManager getTasksManager() {
        return tasksManager;
    }

    public void getDebugInfo(StringBuffer sb) {
        scenesManager.getDebugInfo(sb);
        tasksManager.getDebugInfo(sb);
    }

    @Override
    public void close() throws Exception {
        scenesManager.close();
        tasksManager.close();
    }

    @Override
    public boolean open() throws Exception {
        return true;
    }
}
