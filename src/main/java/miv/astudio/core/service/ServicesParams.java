package miv.astudio.core.service;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import miv.astudio.base.AppConfig;
import miv.astudio.base.Modules;
import miv.astudio.common.Json;
import miv.astudio.common.L;
import miv.astudio.core.task.Task;
import miv.astudio.modules.config.Config;

/**
 * Список источников. Классы источников берутся из AppConfig.SERVICES
 */
public class ServicesParams {

    private static String TAG = "ServicesParams";
    private final static List<ServiceParams> sourcesList = Collections.synchronizedList(new LinkedList());

    /**
     * Добавление доступных источников
     * Источники могут быть разных типов с изначальной нулевой конфигурацией
     */
    public static void init() {
        // Cleared first so a repeated init does not duplicate entries. Each class needs a public
        // no-arg constructor; failures are logged and skipped, so the list can be shorter than
        // AppConfig.SERVICES.
        sourcesList.clear();
        for(Class cls : AppConfig.SERVICES)
            try {
                ServiceParams instance = (ServiceParams)cls.newInstance();
                sourcesList.add(instance);
            } catch (Exception e) {
                L.e(TAG, "init "+cls.getName(), e);
            }
    }

    /**
     * Возвращает список источников
     *
     * @return список источников
     */
    public static List<ServiceParams> getList() {
        return sourcesList;
    }

    /**
     * Создание сервиса из конфигурации
     *
     * @param task      задача
     * @param serviceCfg конфигурация сервиса
     * @return созданный сервис
     */
    public static Service create(Task task, ServiceCfg serviceCfg) {
        // Matched by the exact runtime class of the custom config.
        ServiceParams serviceParams = findServiceCfgCustomClass(serviceCfg.getServiceCustomCfg().getClass());
        if(serviceParams==null) {
            L.e(TAG, "create "+serviceCfg.getServiceCustomCfg().getClass());
            return null;
        }
        try {
            // Returns null when instantiation or init throws; the error is only logged.
            Service service = serviceParams.getServiceClass().newInstance();// класс, обрабатывающий данные
            service.init(task, serviceCfg, getSharedCfg(serviceParams.getSharedConfigClass()), serviceParams);
            return service;
        } catch (Exception e) {
            L.e(TAG, "create newInstance " + serviceParams.getServiceClass().getName(), e);
            return null;
        }
    }

    /**
     * Доступ к общей конфигурации: если её еще нет, то создаём и сохраняем. Если она уже загружена, то берём её
     *
     * @param cls класс настроек
     * @return конфигурация
     */
    @SuppressWarnings("unchecked")
    public static <T> T getSharedCfg(Class<T> cls) {
        // A null class gives null. One object per class is kept in the root config, so all
        // services of that type share the same instance.
        if (cls != null) {
            try {
                Json.HashClass cfgs = Modules.getModule(Config.class).getRootCfg().getServices();// список конфигураций сервисов

                Object shared = cfgs.get(cls);// опрашиваем конфигурацию

                if (shared == null) {// если ещё нет, то создаём и сохраняем
                    shared = cls.newInstance();
                    synchronized (Config.apply()) {
                        cfgs.put(cls, shared);
                    }
                }
                return (T) shared;

            } catch (Exception e) {
                L.e(TAG, "getSharedCfg " + cls.getName(), e);
            }
        }
        return null;
    }

    /**
     * Поиск источника по классу его конфигурации
     *
     * @param cls класс конфигурации
     * @return источник
     */
    public static ServiceParams findServiceCfgCustomClass(Class<?> cls) {
        for (ServiceParams serviceParams : sourcesList)
            if (serviceParams.getCfgCustomClass() == cls) {
                return serviceParams;
            }
        return null;
    }

}
