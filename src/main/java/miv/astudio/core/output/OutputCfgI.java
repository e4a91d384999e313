/*
 * Contract through which an output configuration builds its output and names its dialog and
 * button.
 */
package miv.astudio.core.output;

import miv.astudio.core.service.Service;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;

public interface OutputCfgI {
    OutputBase getOutputImpl(Service service);
    Class<? extends DialogFragmentEx> getOutputDialogClass();
    int getOutputDialogName();
    int getCommandButtonName();
}
