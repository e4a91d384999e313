/*
 * Keeps one Scene per scene id and creates it on first request. All map access is synchronized on
 * the manager, and scene-wide actions (debug info, parameter refresh, close) are applied to each
 * stored scene.
 */
package miv.astudio.core.scene;

import java.util.HashMap;

import miv.astudio.base.Modules;
import miv.astudio.modules.Core;

public class ScenesManager {
    private final static String TAG = "ScenesManager";
    private final HashMap<Integer, Scene> hash = new HashMap<>();

    public Scene getScene(int sceneId) {
        synchronized (this) {
            Scene scene = this.hash.get(sceneId);
            if (scene == null) {
                scene = new Scene(sceneId);
                this.hash.put(sceneId, scene);
            }
            return scene;
        }
    }

    public void deleteScene(int sceneId) {
        synchronized (this) {
            // The scene is removed before it is closed, so a later getScene with this id builds a
            // new one.
            Scene scene = this.hash.remove(sceneId);
            if (scene != null) {
                scene.close();
            }
        }
    }

    public void setSceneForActiveTask(int sceneId) {
        Core core = Modules.getModule(Core.class);
        core.getTasksManager().setSceneForActiveTask(this.getScene(sceneId));
    }

    public void getDebugInfo(StringBuffer buffer) {
        synchronized (this) {
            for (Scene scene : this.hash.values()) {
                scene.getDebugInfo(buffer);
            }
        }
    }

    public void updateScenes() {
        synchronized (this) {
            for (Scene scene : this.hash.values()) {
                scene.updateSceneParams();
            }
        }
    }

    /**
     * Closes every scene but leaves them in the map.
     */
    public void close() {
        synchronized (this) {
            for (Scene scene : this.hash.values()) {
                scene.close();
            }
        }
    }
}
