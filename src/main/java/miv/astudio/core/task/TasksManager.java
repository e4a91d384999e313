/*
 * Owns the single show task built from the root config and keeps a partial wake lock while any of
 * its services is working. updateWorkingState compares the current working state with the last
 * recorded one and acquires or releases the lock only when it changes. close shuts the task down
 * and releases any lock still held.
 */
package miv.astudio.core.task;

import android.content.Context;
import android.os.PowerManager;

import miv.astudio.base.A;
import miv.astudio.base.Modules;
import miv.astudio.common.L;
import miv.astudio.core.scene.Scene;
import miv.astudio.modules.Core;
import miv.astudio.modules.config.RootCfg;

public class TasksManager{
    static final private String TAG="TasksManager";

    private boolean workingStateFlag;
    private final Task task;
    private PowerManager.WakeLock wakeLock;

    public TasksManager(){
        task=new Task(RootCfg.getShowTaskCfg());
    }

    private Task getShowTaskTemp(){
        return task;
    }

    /**
     * Looks the task up through the Core module's registered manager rather than through this
     * instance.
     */
    public Task getShowTask(){
        return Modules.getModule(Core.class).getTasksManager().getShowTaskTemp();
    }

    public void setSceneForActiveTask(Scene scene){
        task.setScene(scene);
    }

    private boolean existsWorkingServices(){
        return task.getServicesManager().existsWorkingServices();
    }

    /**
     * Example: the first call while services are working sets the flag to true and acquires the
     * lock, and later calls with the same state do nothing. If acquiring or releasing throws, the
     * flag still changes. If the check itself throws, the previously recorded flag is returned.
     */
    public synchronized boolean updateWorkingState(){
        try{
            boolean state=existsWorkingServices();
            if(workingStateFlag!=state){
                try{
                    if(state){
                        PowerManager powerManager=(PowerManager) A.getInstance().getSystemService(Context.POWER_SERVICE);
                        if(powerManager!=null){
                            // Releases any leftover lock before creating a new one, so only one
                            // lock is held at a time.
                            if(wakeLock!=null)
                                wakeLock.release();
                            wakeLock=powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"ASTUDIO::MyWakelockTag");
                            wakeLock.acquire();
                        }
                    }else{
                        if(wakeLock!=null){
                            wakeLock.release();
                            wakeLock=null;
                        }
                    }
                }catch(Exception e){L.e(TAG, "newWakeLock",e);}
                workingStateFlag=state;
            }
        }catch(Exception e){
           L.e(TAG, "checkToEnd", e);
        }
        return workingStateFlag;
    }


    public void getDebugInfo(StringBuffer sb) {
        task.getDebugInfo(sb);
    }

    public void restartEncoder(String mime) {
        task.getTaskStreamsManager().restartEncoder(mime);
    }

    public void close() {
        if(task!=null)
            task.close();
        try{
            if(wakeLock!=null){
                wakeLock.release();
                wakeLock=null;
            }
        }catch(Exception e){
            L.e(TAG, "wakeLock.release", e);
        }
    }
}
