/*
 * Root of the persisted app config. It holds lists of tasks and scenes, class-keyed maps of source
 * and service configs, an optional audio config, and the id of the shown task. Tasks refer to
 * scenes by id. The shown scene is found by going from showTaskId to its task, then to that task's
 * scene id.
 */
package miv.astudio.modules.config;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import miv.astudio.base.Modules;
import miv.astudio.common.Json;
import miv.astudio.core.audio.cfg.AudioCfg;
import miv.astudio.core.scene.cfg.RectCfg;
import miv.astudio.core.scene.cfg.SceneCfg;
import miv.astudio.core.task.TaskCfg;

public class RootCfg {
    /**
     * The default of 1 matches the id createTask gives the first task.
     */
    private int showTaskId = 1;
    private final List<TaskCfg> tasks = Collections.synchronizedList(new LinkedList<>());
    private final List<SceneCfg> scenes = Collections.synchronizedList(new LinkedList<>());
    private final Json.HashClass sources = new Json.HashClass();
    private final Json.HashClass services = new Json.HashClass();

    private AudioCfg audio = null;

    /**
     * The new id is the highest existing id plus one, so an empty list gives 1 and ids 1 and 4
     * give 5; gaps are never reused.
     */
    public synchronized SceneCfg createScene(final String name, final String type, RectCfg rect) {
        int id = 0;
        for(SceneCfg taskCfg: scenes)
            if(id < taskCfg.getId())
                id = taskCfg.getId();

        SceneCfg sceneCfg = new SceneCfg(id+1, name, type, rect);
        scenes.add(sceneCfg);
        return sceneCfg;
    }

    public List<SceneCfg> getScenes() {
        return scenes;
    }

    public List<TaskCfg> getTasks() {
        return tasks;
    }

    public Json.HashClass getSources() {
        return sources;
    }

    public Json.HashClass getServices() {
        return services;
    }

    public synchronized TaskCfg createTask(final String name, SceneCfg scene) {
        int id = 0;
        for(TaskCfg taskCfg: tasks)
            if(id < taskCfg.getId())
                id = taskCfg.getId();

        TaskCfg result = new TaskCfg(id+1, scene.getId(), name);
        // Every newly created task becomes the shown task.
        this.showTaskId = id+1;

        tasks.add(result);
        return result;
    }

    /**
     * Returns null when no task has showTaskId or when that task's scene id matches no scene.
     */
    private SceneCfg getShowScene() {
        for(TaskCfg taskCfg: tasks) {
            if(taskCfg.getId() == showTaskId) {
                int sceneId = taskCfg.getSceneId();
                for(SceneCfg sceneCfg: scenes)
                    if(sceneCfg.getId() == sceneId)
                        return sceneCfg;
            }
        }
        return null;
    }

    /**
     * Needs the Config module to be registered and opened; otherwise the chain fails before
     * reaching the scene.
     */
    public static SceneCfg getShowSceneCfg() {
        return Modules.getModule(Config.class).getRootCfg().getShowScene();
    }

    /**
     * Returns silently without deleting when any task still refers to the scene; otherwise it
     * removes every scene with that id.
     */
    public void deleteScene(int sceneId) {
        for(TaskCfg taskCfg: tasks) {
            if(taskCfg.getSceneId() == sceneId)
                return;
        }

        Iterator<SceneCfg> iter= scenes.iterator();
        while(iter.hasNext()) {
            if(iter.next().getId()  == sceneId)
                iter.remove();
        }
    }

    public SceneCfg getSceneCfgById(int refSceneId) {
        for(SceneCfg sceneCfg: scenes)
            if(sceneCfg.getId() == refSceneId)
                return sceneCfg;
        return null;
    }

    public TaskCfg getShowTask() {
        for(TaskCfg cfg: tasks)
            if(cfg.getId() == showTaskId)
                return cfg;
        return null;
    }

    public static TaskCfg getShowTaskCfg() {
        return Modules.getModule(Config.class).getRootCfg().getShowTask();
    }

    public AudioCfg getAudio() {
        return audio;
    }

    public void setAudio(AudioCfg audio) {
        this.audio = audio;
    }
}
