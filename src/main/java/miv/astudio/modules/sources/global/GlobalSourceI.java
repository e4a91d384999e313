/*
 * Contract for a source driven by GlobalSourceService. It is initialised with the frame bridge and
 * service, exposes its handler and tag, handles UI actions and settings changes, and can be
 * closed.
 */
package miv.astudio.modules.sources.global;

import android.graphics.Point;

import miv.astudio.common.thread.MessagesHandler;
import miv.astudio.core.streams.StreamDistributor;
import miv.astudio.ui.btnmenu.ButtonsMenuCtrl;

public interface GlobalSourceI {
    void init(GlobalSourceFrameBuffer globalSourceFrameBuffer, GlobalSourceService globalSourceService, Object tag);

    void setStreamDistributor(StreamDistributor streamDistributor);

    void doubleTap (Point p);

    MessagesHandler getHandler();

    void changeResolution();

    void changeFrameRate();

    void applySetttings();

    void addMenu(ButtonsMenuCtrl menuCtrl);

    String getTag();

    void close();
}
