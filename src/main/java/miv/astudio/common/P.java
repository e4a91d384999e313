package miv.astudio.common;

/**
 * Preference keys. Pref stores each value under the constant's name (plus the index for the
 * indexed forms), so the names are the stored format and must not change.
 */
public enum P {
    ALIGN_TO_GRID,
    APP_VER,
    APP_VER_HISTORY,
    AUTOSTART,
    BILLING_ORDER,
    CAMERA_INFO,
    CODES,
    DATA_CFG,
    DEBUG_ADD_FIRST_SERVICE,
    DEBUG_ENABLE_EN_LOCALE,
    DEBUG_MODE,
    DEVICE_ID,
    DEV_CTRL_HOST,
    GOOGLE_PLAY_REFERRER,
    INSTALL_ID,
    KEEP_SCREEN_ON,
    LAST_CONNECT,
    LAST_SHOW_SERVER_URL,
    MIC,
    REVERSE_LANDSCAPE,
    SAMPLE_RATES,
    SEND_ERROR_MESSAGES_AUTO,
    SET_CODE,
    SET_SHORTCUT,
    SHOW_DEBUG_INFO,
    SHOW_ERROR,
    SHOW_SERVER_URL,
    SHOW_STATUS_BAR,
    SHOW_TEST_IMAGE,
    SW_FLAG,
}
