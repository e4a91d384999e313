package miv.astudio.core.service;

import java.util.Arrays;

import miv.astudio.core.encoders.MimeTypes;
import miv.astudio.core.output.OutputCfgI;
import miv.astudio.core.output.buffer.OutputBufferCfg;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;

/**
 * Параметры источника
 */
abstract public class ServiceParams {

    private final String name;// наименование сервиса
    private final Class<?> cfgCustomClass;// конфигурация
    private final Class<?> cfgSharedClass;// конфигурация, общая для всех сервисов этого типа
    private final Class<? extends Service> serviceClass;// класс, работающий с источником (по умолчанию для этого типа)
    private final Class<? extends DialogFragmentEx> uiSettingsDialogClass;// диалог, используемый для настройки сервиса (по умолчанию для этого типа)
    private final String[] initEncodersMimeTypes;// типы потоков по умолчанию
    private final String[] supportEncodersMimeTypes;// поддерживаемые сервисом типы потоков

    /**
     * Конструктор
     *
     * @param name                   наименование сервиса
     * @param cfgCustomClass         конфигурация
     * @param cfgSharedClass         конфигурация, общая для всех сервисов этого типа
     * @param serviceClass           класс, работающий с источником (по умолчанию для этого типа)
     * @param uiSettingsDialogClass  диалог, используемый для настройки сервиса (по умолчанию для этого типа)
     * @param initEncodersMimeTypes  типы потоков по умолчанию
     * @param supportEncodersMimeTypes поддерживаемые сервисом типы потоков
     */
    public ServiceParams(String name, Class<?> cfgCustomClass, Class<?> cfgSharedClass, Class<? extends Service> serviceClass, Class<? extends DialogFragmentEx> uiSettingsDialogClass, String[] initEncodersMimeTypes, String[] supportEncodersMimeTypes) {
        this.name = name;
        this.cfgCustomClass = cfgCustomClass;
        this.cfgSharedClass = cfgSharedClass;
        this.serviceClass = serviceClass;
        this.uiSettingsDialogClass = uiSettingsDialogClass;
        this.initEncodersMimeTypes = initEncodersMimeTypes;
        // список поддерживаемых сервисом типов потоков
        if (supportEncodersMimeTypes != null) {
            // When extra types are given, the supported list is the defaults followed by the
            // extras, e.g. defaults {"video/avc"} plus extras {"audio/mp4a-latm"} give both, in
            // that order. Duplicates are kept, and initEncodersMimeTypes must then be non-null.
            this.supportEncodersMimeTypes = new String[supportEncodersMimeTypes.length + initEncodersMimeTypes.length];
            System.arraycopy(initEncodersMimeTypes, 0, this.supportEncodersMimeTypes, 0, initEncodersMimeTypes.length);
            System.arraycopy(supportEncodersMimeTypes, 0, this.supportEncodersMimeTypes, initEncodersMimeTypes.length, supportEncodersMimeTypes.length);
        } else {
            // Without extras the supported list is the very same array as the defaults. The loops
            // below need it non-null.
            this.supportEncodersMimeTypes = initEncodersMimeTypes;
        }
    }

    public Class<?> getCfgCustomClass() {
        return cfgCustomClass;
    }

    /**
     * Поддерживает ли сервис аудио-потоки
     */
    public boolean isSupportAudioStream(){
        // True as soon as one supported type is audio. An empty list gives false.
        for(String mimeType : supportEncodersMimeTypes)
            if (MimeTypes.isAudio(mimeType))
                return true;
        return false;
    }

    /**
     * Поддерживает ли сервис видео-потоки
     */
    public boolean isSupportVideoStream() {
        for(String mimeType : supportEncodersMimeTypes)
            if (MimeTypes.isVideo(mimeType))
                return true;
        return false;
    }

    /**
     * Аудио-тип потока, используемый по умолчанию
     */
    public String getInitAudioMimeType() {
        // Returns the first audio type in declared order among the defaults, or null when there is
        // none.
        for(String mimeType : initEncodersMimeTypes)
            if (MimeTypes.isAudio(mimeType))
                return mimeType;
        return null;
    }


    /**
     * Поддерживаемые сервисом типы потков
     */
    public String[] getSupportEncodersMimeTypes(){
        // Returned as stored, so writes to it change this object. Without extras it is also the
        // defaults array.
        return supportEncodersMimeTypes;
    }

    /**
     * Поддерживаемые сервисом типы видео потков
     */
    public String[] getSupportVideoEncodersMimeTypes(){
        // Fills a scratch array of full length, then trims it to the count found. With three
        // supported types of which one is video, the result has one element. With no video it is
        // empty, never null.
        int n = 0;
        String[] list = new String[supportEncodersMimeTypes.length];
        for(String mimeType : supportEncodersMimeTypes)
            if (MimeTypes.isVideo(mimeType))
                list[n++] = mimeType;
        return Arrays.copyOfRange(list, 0, n);
    }

    /**
     * Видео-тип потока, используемый по умолчанию
     */
    public String getInitVideoMimeType() {
        // First video type among the defaults in declared order, or null when there is none.
        for(String mimeType : initEncodersMimeTypes)
            if (MimeTypes.isVideo(mimeType))
                return mimeType;
        return null;
    }

    /**
     * Поддержка типа потока
     *
     * @param streamMimeType тип потока для проверки
     * @return true, если сервис поддерживает указанный тип потока
     */
    public boolean isSupportStream(String streamMimeType) {
        // Exact, case-sensitive match against the combined list. Entries must be non-null, and a
        // null argument gives false.
        for (String mimeType : supportEncodersMimeTypes) {
            if (mimeType.equals(streamMimeType))
                return true;
        }
        return false;
    }

    /**
     * Метод, вызываемый для получения значений конфигурации сервиса
     *
     * @param callback интерфейс, для передачи значения обратно
     */
    abstract public void getServiceCfg(CallbackServiceCfgI callback);

    // Интерфейс для определения методов запускаемых в UI для получения значения конфигурации сервиса
    public interface CallbackServiceCfgI {
        void setServiceCfg(Object serviceCfg);
    }

    /**
     * Фабрика для вывода видео-данных. По-умолчанию стандартный буфер без ограничения
     */
    public OutputCfgI getOutputCfg(){
        // Each call returns a new OutputBufferCfg, so every new service configuration gets its own
        // instance.
        return new OutputBufferCfg();
    }

    /**
     * Запуск сервиса. Фактический код реализуется в каждом сервисе индивидуально.
     */
    public void startService() {
    }

    /**
     * Остановка сервиса. Фактический код реализуется в каждом сервисе индивидуально.
     */
    public void stopService(){
    }

    /**
     * Таймаут перед физическим закрытием сервиса после сигнала на закрытие
     */
    public long stopDelay(){
        // The base type returns zero delay. Subclasses override this.
        return 0L;
    }

    /**
     * Returned as stored, not copied.
     */
    public String[] getInitEncodersMimeTypes() {
        return initEncodersMimeTypes;
    }

    public String getDefName() {
        return name;
    }

    public Class<? extends Service> getServiceClass() {
        return serviceClass;
    }

    public Class<?> getSharedConfigClass() {
        return cfgSharedClass;
    }

    public Class<? extends DialogFragmentEx> getUiSettingsDialogClass() {
        return uiSettingsDialogClass;
    }

    public int getReconnectTimeoutMult() {
        return 100;
    }
}
