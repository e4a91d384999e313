/*
 * Settings dialog for the RTSP source; adds nothing to SourceSettingsDialog.
 */
package miv.astudio.sources.rtsp;

import miv.astudio.ui.dialogs.scene.SourceSettingsDialog;

public class RTSPSrcSettingsDialog extends SourceSettingsDialog {
}
