/*
 * Per-layer actions a source offers to the UI: double-tap handling, info text, applying settings
 * and adding menu buttons.
 */
package miv.astudio.modules.sources;

import android.graphics.Point;

import miv.astudio.ui.btnmenu.ButtonsMenuCtrl;

public interface SourceLayerI {

    void doubleTap(Point point);

    String getInfo();

    void applySetttings();

    void addMenu(ButtonsMenuCtrl buttonsMenuCtrl);
}
