/*
 * Builds only the base class's root dialog and adds no views or buttons of its own.
 */
package miv.astudio.ui.dialogs.common;

import miv.astudio.ui.dialogs.impl.DialogFragmentEx;

public class ListDialog extends DialogFragmentEx {

    @Override
    public void build() {
        buildRoot();
    }
}
