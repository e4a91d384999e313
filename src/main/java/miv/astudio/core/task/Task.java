/*
 * Ties one task configuration to a services manager and a streams manager, both built from the
 * config's service list. The constructor gives the stream manager the scene named in the config.
 * setScene later switches the live scene first and then records the new id in the config. close
 * shuts services down before streams.
 */
package miv.astudio.core.task;

import miv.astudio.base.Modules;
import miv.astudio.common.L;
import miv.astudio.core.scene.Scene;
import miv.astudio.core.service.ServicesManager;
import miv.astudio.modules.Core;
import miv.astudio.modules.config.Config;

public class Task{
    final static private String TAG="Task";
    private final TaskCfg taskCfg;
    private final ServicesManager servicesManager;
    private final TaskStreamsManager taskStreamsManager;

    public Task(TaskCfg taskCfg){
        this.taskCfg=taskCfg;
        servicesManager = new ServicesManager(this, taskCfg.getServicesList());
        taskStreamsManager = new TaskStreamsManager(taskCfg.getServicesList());
        taskStreamsManager.setScene(Modules.getModule(Core.class).getScenesManager().getScene(taskCfg.getSceneId()));
    }

    public ServicesManager getServicesManager(){
        return servicesManager;
    }

    public void setScene(Scene scene){
        L.i(TAG, "setScene "+scene.getId());
        taskStreamsManager.setScene(scene);

        // The stored scene id is written only while holding the monitor of the object returned by
        // Config.apply().
        synchronized (Config.apply()) {
            taskCfg.setScene(scene.getId());
        }
    }

    public TaskStreamsManager getTaskStreamsManager(){
        return taskStreamsManager;
    }

    public int getId(){
        return taskCfg.getId();
    }

    public TaskCfg getTaskCfg(){
        return taskCfg;
    }

    public void close(){
        servicesManager.close();
        taskStreamsManager.close();
    }

    public void getDebugInfo(StringBuffer sb){
        taskStreamsManager.getDebugInfo(sb);
    }
}
