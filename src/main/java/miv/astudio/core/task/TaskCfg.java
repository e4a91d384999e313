/*
 * Holds a task's settings: id, name, current scene, menu visibility flags, service start flags and
 * the list of service configs. Service ids come from one counter that starts at zero and is
 * incremented before use, so the first id is 1. addService assigns an id to the config it adds,
 * while getNewServiceId reserves one without adding anything. The service list is wrapped as
 * synchronized, and sceneId is volatile so a scene change is visible across threads.
 */
package miv.astudio.core.task;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import miv.astudio.core.service.ServiceCfg;

public class TaskCfg {

    private boolean startServicesState;
    private boolean saveStartServicesState;
    /**
     * Source of every service id. Both addService and getNewServiceId advance it, so ids are never
     * reused within one config.
     */
    private int lastServiceId =0;
    private final List<ServiceCfg> services =Collections.synchronizedList(new LinkedList<>());

    private final int id;
    private final String name;
    private volatile int sceneId;
    private boolean mute=true;
    private boolean hideMainMenu;
    private boolean hideLayerMenu;
    private boolean hideSceneMenu;

    public TaskCfg(int id, int sceneId, String name){
        this.id=id;
        this.sceneId=sceneId;
        this.name=name;
    }

    public void addService(ServiceCfg serviceCfg){
        // Overwrites any id the caller set. On a fresh config, two services added in turn get ids
        // 1 and 2.
        serviceCfg.setId(++lastServiceId);
        services.add(serviceCfg);
    }

    public int getId() {
        return id;
    }
    public String getName(){return name;}

    public List<ServiceCfg> getServicesList(){return services;}

    public int getSceneId() {return sceneId;}
    public void setScene(int sceneId){this.sceneId=sceneId;}

    public boolean isMuteDel(){return mute;}

    public boolean saveStartServicesState(){ return saveStartServicesState;}
    public void setSaveStartServicesState(boolean saveStartServicesState){this.saveStartServicesState=saveStartServicesState;}
    public boolean isStartingServices(){ return startServicesState;}
    public void setStartServicesState(boolean startServicesState) {
        this.startServicesState = startServicesState;
    }

    public int getNewServiceId() {
        return ++lastServiceId;
    }

    /**
     * Linear scan that returns the first service with this id, or null if none matches.
     */
    public ServiceCfg getServiceById(int serviceId) {
        for(ServiceCfg serviceCfg:services)
            if(serviceCfg.getId()==serviceId)
                return serviceCfg;
        return null;
    }

    public boolean isHideMainMenu() {
        return hideMainMenu;
    }

    public void setHideMainMenu(boolean hideMainMenu) {
        this.hideMainMenu = hideMainMenu;
    }

    public boolean isHideLayerMenu() {
        return hideLayerMenu;
    }

    public void setHideLayerMenu(boolean hideLayerMenu) {
        this.hideLayerMenu = hideLayerMenu;
    }
    public void setHideSceneMenu(boolean hideSceneMenu){this.hideSceneMenu=hideSceneMenu;}
    public boolean isHideSceneMenu(){return hideSceneMenu;}

}
