/*
 * Builds one Service for each stored ServiceCfg of a task through ServicesParams.create and keeps
 * them in a shared list. Services are started one by one from their own saved state, or together
 * through the task-wide common start flag. Start flags that must not survive a restart are cleared
 * in the config, under the Config.apply() lock that every config change here takes. create, remove
 * and close change both the live list and the task's config list, then refresh the scenes where
 * needed.
 */
package miv.astudio.core.service;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import miv.astudio.base.Modules;
import miv.astudio.core.encoders.video.VideoEncoderCfg;
import miv.astudio.core.encoders.video.VideoEncoderTools;
import miv.astudio.core.streams.misc.StreamCfg;
import miv.astudio.core.streams.misc.StreamLinkedCfg;
import miv.astudio.core.task.Task;
import miv.astudio.core.task.TaskCfg;
import miv.astudio.modules.Core;
import miv.astudio.modules.config.Config;

public class ServicesManager {

    private static final String TAG = "ServicesManager";
    /**
     * The synchronized wrapper only makes single calls such as add, remove and size atomic.
     */
    private final List<Service> services = Collections.synchronizedList(new LinkedList<>());
    private final Task task;
    private final List<ServiceCfg> servicesCfg;
    private final TaskCfg taskCfg;

    public ServicesManager(Task task, List<ServiceCfg> servicesCfg) {
        this.task = task;
        this.servicesCfg = servicesCfg;
        taskCfg = task.getTaskCfg();
        // создание сервиса
        for (ServiceCfg cfg : servicesCfg) {
            Service service = ServicesParams.create(task, cfg);
            if (service != null) {
                services.add(service);
                // A service starts on its own only when it ignores the common button, keeps its
                // start state and was saved as started. In every other case a saved started flag
                // is reset, so a service is never shown as started when it was not launched.
                if (!cfg.useCommonStartButton() && cfg.saveStartState() && cfg.isStarting()) {
                    // запуск сервиса по его состоянию
                    service.start();
                } else {
                    if (cfg.isStarting()) {
                        synchronized (Config.apply()) {
                            cfg.setStartState(false);// если надо не запускать данный сервис, но в конфиге он запущен, то сбрасываем флаг
                        }
                    }
                }
            }
        }
        // When the task keeps the common start state, the saved flag is applied at once. Otherwise
        // a saved true flag is reset to false.
        if (taskCfg.saveStartServicesState()) {
            updateSharedStartStop();// запуск одновременных сервисов
        } else {
            if (taskCfg.isStartingServices()) {
                synchronized (Config.apply()) {
                    taskCfg.setStartServicesState(false);// если надо не запускать сервисы, но в конфиге установлен флаг запуска, то флаг сбрасываем
                }
            }
        }
    }

    public List<Service> getServicesList() {
        return services;
    }

    public Service getServicById(int id) {
        for (Service service : services) {
            if (service.getServiceCfg().getId() == id) {
                return service;
            }
        }
        return null;
    }

    /**
     * Only services tied to the common button are touched. A stopped service is started while the
     * task flag is set, and a started service is stopped once the flag is cleared.
     */
    public void updateSharedStartStop() {
        for (Service service : services) {
            if (service.getServiceCfg().useCommonStartButton()) {
                if (taskCfg.isStartingServices() && !service.isStarted()) {
                    service.start();
                } else {
                    if (!taskCfg.isStartingServices() && service.isStarted()) {
                        service.stop();
                    }
                }
            }
        }
    }

    public boolean isEmpty() {
        return services.size() == 0;
    }

    /**
     * Добавление нового сервиса
     *
     * @param serviceParams параметры сервиса
     * @param name          наименование
     * @param serviceCfg    начальная конфигурация сервиса
     * @return созданный сервис
     */
    public Service create(ServiceParams serviceParams, String name, Object serviceCfg) {
        // A null or empty name falls back to the default name from the service parameters.
        if (name == null || name.length() == 0) {// если нет наименования, то присваиваем наименование по умолчанию
            name = serviceParams.getDefName();
        }
        String uniqueName = name;

        // Each collision replaces the candidate name and rescans every config from the start,
        // until a full pass finds no match. Example: with "Cam" and "Cam 2" taken, the passes give
        // "Cam 2", then "Cam 3", which is kept. The counter starts at 2 because the plain name
        // counts as the first.
        int i = 2;
        boolean nameExists;
        do {
            nameExists = false;
            for (ServiceCfg serviceCfgOne : servicesCfg) {// проверка на существование наименования
                if (uniqueName.equals(serviceCfgOne.getName())) {
                    nameExists = true;
                    uniqueName = name + " " + i;
                    i++;
                    break;
                }
            }
        } while (nameExists);

        // The new config gets the output settings from the service parameters and one stream
        // config for each initial mime type, each with source 0.
        ServiceCfg cfg = new ServiceCfg(uniqueName, serviceCfg, serviceParams.getOutputCfg());
        String[] streams = serviceParams.getInitEncodersMimeTypes();
        if (streams != null) {
            for (String mimeType : streams)
                cfg.addStream(createStreamCfg(mimeType, 0));
        }

        synchronized (Config.apply()) {
            task.getTaskCfg().addService(cfg);// добавим конфигурацию в список задачи
        }

        // создаем сервис, но не запускаем
        Service service = ServicesParams.create(task, cfg);
        // The service can be null if no parameters match its custom config class or instantiation
        // fails. The config added above stays in the task either way.
        if (service != null) {
            services.add(service);
        }

        Modules.getModule(Core.class).getScenesManager().updateScenes();

        return service;
    }

    /**
     * Создание конфигурации потока
     *
     * @param mimeType тип потока
     * @param from     источник потока
     * @return новая конфигурация
     */
    public static StreamCfg createStreamCfg(String mimeType, int from) {
        StreamCfg streamCfg = null;
        // Only source 0 with "video/avc" gets a VideoEncoderCfg whose codec is detected
        // automatically. Any other type or source falls through to StreamLinkedCfg. For example,
        // ("video/avc", 1) gives StreamLinkedCfg(1, "video/avc").
        if (from == 0) {
            switch (mimeType) {
                case "video/avc":
                    {
                        streamCfg = new VideoEncoderCfg(mimeType);
                        VideoEncoderTools.initEncoderCfg((VideoEncoderCfg) streamCfg);// атомaтич. определение кодека
                    }
                    break;
            }
        }

        if (streamCfg == null) {
            streamCfg = new StreamLinkedCfg(from, mimeType);
        }
        return streamCfg;
    }

    /**
     * The service leaves the live list first, then its config is dropped under the config lock,
     * then it is closed. Scenes are refreshed only when the last service is removed.
     */
    public void remove(Service service) {

        services.remove(service);
        synchronized (Config.apply()) {
            servicesCfg.remove(service.getServiceCfg());
        }
        service.close();
        if (services.size() == 0) {
            Modules.getModule(Core.class).getScenesManager().updateScenes();
        }
    }

    public boolean existsWorkingServices() {
        for (Service service : services) {
            if (service.isServiceWorking()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Closes and forgets every live service but leaves their configs untouched.
     */
    public void close() {
        for (Service service : services) {
            service.close();
        }
        services.clear();
    }
}
