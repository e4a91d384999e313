/*
 * Message kinds passed through MessagesHandler to MessagesInterface.messages. Only four have
 * built-in handling in this package. START is sent when a handler starts, and ERROR and FATAL come
 * from its e and f methods. END shuts the handler down after delivery, and a FATAL is redelivered
 * as END. The remaining kinds are only passed through to receivers.
 */
package miv.astudio.common.thread;

public enum Messages {
    START,
    ERROR,
    FATAL,
    END,


/*---------------------------------- Activity->Service -------------------------------------------*/
    ACTtoSRV_CREATE_DESTROY,

/*---------------------------------- Service->Activity -------------------------------------------*/
    SRVtoACT_INIT_MODULES,
    SRVtoACT_START_ACTIVITY_FOR_RESULT,
    SRVtoACT_REQUEST_PERMISSIONS,

    /**
     * A leading underscore keeps a message kind out of the info log written by
     * MessagesHandler.getSign.
     */
    _FRAME,
    OPEN,
    LAYER_CLOSE,
    LAYER_UPDATE,
    RESET,
    MONITOR,
    ADD_SERVICE,
    RESIZE_RESOLUTION,
    CHANGE_FRAME_RATE,
    APPLY_SETTINGS,
    SCREEN_TAP,
    REALISE,
    ACTIVITY_STATE,
    SHOW_ERROR,
    CHECK_PERMISSION,
    TOAST,
    RESTART_EFFECTS,
    RESTART,
    ADD_STREAM,

/*---------------------------------- Service -----------------------------------------------------*/

    SERVICE_START,
    SERVICE_STOP,
    CONNECTION_OPEN,
    SERVICE_RESTART,
    UPDATE_SERVICE,
    CONNECTION_STOPPED,

/*---------------------------------- YouTube service ---------------------------------------------*/

    YOUTUBE_START_STREAM,
    YOUTUBE_SET_LIVE_STATUS,
    YOUTUBE_SET_LIVE_STATUS_RESULT,

    SERVICE_WAITING,

    SHOW_TEXT_STAMP,
    LOAD_BITMAP,
    LAYER_UPDATE_TIMER,

    CLOSE,

    UPDATE_STREAM_DISTRIBUTER,
    SET_SCENE,
    CONNECTION_FAILED
}
