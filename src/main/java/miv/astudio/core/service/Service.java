/*
 * Runs one service's lifecycle on its own MessagesHandler. start, restart and stop post
 * SERVICE_START, SERVICE_RESTART and SERVICE_STOP messages, and the handler callback updates the
 * volatile flags before handing each message to the subclass hook messages(Messages, Object...).
 * setServiceState folds the working, waiting, connection and buffer-overload flags into one int
 * state and pushes it to the buttons menu only when it changes. An ERROR or FATAL message pauses
 * the hook and schedules a SERVICE_RESTART after 5000 ms, which lifts the pause. init must run
 * before start or stop, because both use serviceParams and serviceCfg.
 */
package miv.astudio.core.service;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.base.Modules;
import miv.astudio.common.L;
import miv.astudio.common.thread.Messages;
import miv.astudio.common.thread.MessagesHandler;
import miv.astudio.common.thread.MessagesInterface;
import miv.astudio.core.task.Task;
import miv.astudio.modules.Core;
import miv.astudio.modules.config.Config;
import miv.astudio.ui.btnmenu.ButtonsMenu;
import miv.astudio.ui.btnmenu.ServiceButtonsMenuCtrl;

public class Service implements MessagesInterface, ButtonsMenu.UpdateLabelI {

    /**
     * Created lazily by the first start. Before that, restart does nothing, stop only clears the
     * saved start state, and close only clears the started flag.
     */
    private volatile MessagesHandler handler;

    private String tag = "Service";

    private ServiceCfg serviceCfg;
    private Object sharedServicesCfg;
    private ServiceParams serviceParams;

    private volatile boolean serviceStateStartedFlag = false;
    private volatile boolean serviceWorkingFlag = false;
    private volatile boolean connectionStateFlag = false;
    private volatile boolean bufferOverloadFlag = false;
    /**
     * While true, the subclass hook is skipped and further ERROR or FATAL messages do not schedule
     * another restart. Only SERVICE_RESTART clears it.
     */
    private volatile boolean setErrorPauseFlag = false;
    private volatile boolean serviceStateWaitingFlag = false;
    private Task task;

    private volatile String label = null;
    private volatile String errorStr = null;

    private ServiceButtonsMenuCtrl serviceButtonsMenuCtrl;
    /**
     * -1 is never produced by setServiceState, so the first call after a menu is attached always
     * pushes a value.
     */
    private int lastServiceState = -1;
    private volatile long errorTick = 0;
    /**
     * Stamp of the latest start, restart or stop request. A SERVICE_STOP carrying an older stamp
     * is ignored.
     */
    private volatile long messageTick = 0;

    public void init(Task task, ServiceCfg serviceCfg, Object sharedServicesCfg, ServiceParams serviceParams) {
        this.tag = serviceParams.getDefName();
        this.task = task;
        this.serviceCfg = serviceCfg;
        this.sharedServicesCfg = sharedServicesCfg;
        this.serviceParams = serviceParams;
    }

    public void setErrorStr(String errorStr) {
        this.errorStr = errorStr;
        this.errorTick = System.nanoTime();
    }

    /**
     * Returns the error only while it is fresh. For example, with maxAgeNanos 5e9 an error set 3 s
     * ago is returned and one set 6 s ago gives null. The nanoTime difference is compared rather
     * than absolute values.
     */
    public String getErrorStr(long maxAgeNanos) {
        if (errorStr != null && System.nanoTime() - errorTick <= maxAgeNanos) {
            return errorStr;
        }
        return null;
    }

    public ServiceParams getServiceParams() {
        return serviceParams;
    }

    public ServiceCfg getServiceCfg() {
        return serviceCfg;
    }

    public Object getSharedServiceCfg() {
        return sharedServicesCfg;
    }

    public <T> T getServiceCustomCfg() {
        return serviceCfg.getServiceCustomCfg();
    }

    public Task getTask() {
        return task;
    }

    public boolean isStarted() {
        return serviceStateStartedFlag;
    }

    public MessagesHandler getHandler() {
        return handler;
    }

    /**
     * No-op hook for subclasses. It runs after the first switch has updated the state and before
     * the error handling, unless errors are paused.
     */
    public void messages(Messages messages, Object... data) throws Exception {

    }

    @Override
    public void messages(MessagesHandler handler, String procName, Messages messages, Object... data) throws Exception {
        L.i(tag, messages.toString());
        switch (messages) {
            case RESTART:
                setLabel("");
                break;
            case SERVICE_RESTART:
                setLabel("");
                setErrorPauseFlag = false;
                break;

            case SERVICE_START:
                serviceStateStartedFlag = true;
                serviceWorkingFlag = true;
                
                setServiceState();
                Modules.getModule(Core.class).getTasksManager().updateWorkingState();
                break;
            case SERVICE_STOP:
                // data[1] holds the stamp that stop sent. If stop is delayed with stamp T1 and
                // start then sets T2, the late stop carries T1, which is not T2, so it returns
                // here without touching state or calling the hook.
                if (data != null && data.length >= 2 && (long) data[1] != messageTick) {
                    return;
                }
                serviceStateStartedFlag = false;
                // While still connected, stopping is left to the subclass, which calls setStoped
                // once the connection ends.
                if (!connectionStateFlag) {
                    setStoped();
                }
                break;

            case SERVICE_WAITING:
                if (serviceStateStartedFlag) {
                    serviceStateWaitingFlag = true;
                    // data[0] is the waiting text. For example, "Listening 3" becomes the label "
                    // (listening 3)". It is ignored unless the service is started.
                    setLabelBrackets(data[0] + "");
                    setServiceState();
                }
                break;

            default:
                break;
        }
        if (!setErrorPauseFlag) {
            messages(messages, data);
        }
        switch (messages) {
            case FATAL:
            case ERROR:
                if (!setErrorPauseFlag) {
                    setLabelBrackets(R.string.error);
                    setErrorPauseFlag = true;
                    connectionStateFlag = false;
                    setErrorStr(MessagesHandler.getErrorStr(data));
                    // The delayed SERVICE_RESTART clears setErrorPauseFlag and lets the subclass
                    // reconnect.
                    handler.sendDelayed(tag, Messages.SERVICE_RESTART, 5000);
                }
                // Runs even when already paused, so the cleared connection flag shows in the menu
                // state.
                setServiceState();
                break;
            default:
                break;
        }
    }

    public void setLabelBrackets(String str) {
        // Lowercases and wraps the text, so "Error" becomes " (error)". getLabel then prefixes it
        // with the name and ": ".
        setLabel(" (" + str.toLowerCase() + ")");
    }

    public void setLabelBrackets(int str_id) {
        setLabelBrackets(A.s(str_id));
    }

    /**
     * Notifies params, creates the handler with this object as receiver, saves the start state,
     * and then posts SERVICE_START with a fresh stamp. Any older delayed stop is therefore
     * ignored.
     */
    public void start() {
        serviceParams.startService();
        if (handler == null) {
            handler = new MessagesHandler(tag, this, true);
        }
        if (!serviceCfg.isStarting()) {
            // The saved flag is written while holding the lock of the object Config.apply()
            // returns.
            synchronized (Config.apply()) {
                serviceCfg.setStartState(true);
            }
        }
        handler.send(tag, Messages.SERVICE_START, true, messageTick = System.nanoTime());
    }

    public void restart() {
        // Ignored unless started, so a stopped service is not brought back by restart.
        if (handler != null && serviceStateStartedFlag) {
            handler.send(tag, Messages.SERVICE_RESTART, true, messageTick = System.nanoTime());
        }
    }

    public void stop() {
        if (handler != null) {
            if (serviceStateStartedFlag) {
                serviceParams.stopService();
            }
            // A stopDelay of 0 stops at once. Otherwise the stop is posted after stopDelay, and a
            // start in between supersedes it through the stamp.
            if (serviceParams.stopDelay() == 0) {
                handler.send(tag, Messages.SERVICE_STOP, true, messageTick = System.nanoTime());
            } else {
                handler.sendDelayed(tag, Messages.SERVICE_STOP, serviceParams.stopDelay(), true, messageTick = System.nanoTime());
            }
        }
        if (serviceCfg.isStarting()) {
            synchronized (Config.apply()) {
                serviceCfg.setStartState(false);
            }
        }
    }
    
    @Override
    public String getLabel() {
        // A null or empty label yields just the configured name.
        return serviceCfg.getName() + (label != null && label.length() > 0 ? ": " + label : "");
    }

    public void setButtonsMenu(ServiceButtonsMenuCtrl serviceButtonsMenuCtrl) {
        // Resetting the cache forces the new menu to receive the current state even if it equals
        // the last one pushed.
        lastServiceState = -1;
        this.serviceButtonsMenuCtrl = serviceButtonsMenuCtrl;
        serviceButtonsMenuCtrl.getButtonsMenu().setUpdateLabelListener(this);
        setServiceState();
    }

    public ServiceButtonsMenuCtrl getServiceButtonsMenuCtrl() {
        return serviceButtonsMenuCtrl;
    }

    public void updateServiceButtonsMenuCtrl() {
        if (serviceButtonsMenuCtrl != null) {
            serviceButtonsMenuCtrl.updateState();
        }
    }

    /**
     * Precedence is: not working gives 0; waiting wins over connection; connected splits on buffer
     * overload; not connected gives its own value.
     */
    private void setServiceState() {
        int serviceState = 0;
        if (serviceWorkingFlag) {
            if (serviceStateWaitingFlag) {
                serviceState = 0x880000FF;
            } else {
                if (connectionStateFlag) {
                    if (bufferOverloadFlag) {
                        serviceState = 0xAAFFD800;
                    } else {
                        serviceState = 0x8800FF2A;
                    }
                } else {
                    serviceState = 0x88FF0000;
                }
            }
        }
        if (serviceState != lastServiceState) {
            // The cache is updated only when a menu exists, so a change made without a menu is
            // still pushed once one is attached.
            if (serviceButtonsMenuCtrl != null) {
                lastServiceState = serviceState;
                serviceButtonsMenuCtrl.setServiceState(serviceState);
            }
        }
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Clears the label, working and waiting flags, pushes the new state, and lets the tasks
     * manager recompute its working state.
     */
    public void setStoped() {
        setLabel("");
        serviceWorkingFlag = false;
        serviceStateWaitingFlag = false;
        setServiceState();
        Modules.getModule(Core.class).getTasksManager().updateWorkingState();
    }

    public void setConnectionState(boolean connectionStateFlag) {
        // Any connection change ends the waiting state.
        serviceStateWaitingFlag = false;
        this.connectionStateFlag = connectionStateFlag;
        setServiceState();
    }

    public boolean isConnectionState() {
        return connectionStateFlag;
    }

    public void setBufferOverload(boolean bufferOverloadFlag) {
        this.bufferOverloadFlag = bufferOverloadFlag;
        setServiceState();
    }

    public boolean isServiceWorking() {
        return serviceWorkingFlag;
    }

    public boolean isServiceWaiting() {
        return serviceStateWaitingFlag;
    }

    public void close() {
        serviceStateStartedFlag = false;
        if (handler != null) {
            // Clears the started flag first, then ends the handler, passing 2500 as its wait
            // limit.
            handler.endAndWait(tag, 2500);
        }
    }

}
