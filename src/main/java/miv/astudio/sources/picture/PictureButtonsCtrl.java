/*
 * Drives the Prev, Pause and Next menu buttons of the picture layer and its slideshow timer. The
 * layer config holds a content list whose entries may be files or folders, a selected entry and,
 * inside a folder, a sub-position. Prev and Next walk the files within a folder before moving to
 * the neighbouring entry, wrap at both ends of the list, and then ask the picture layer to update.
 * applySetttings shows only the buttons that fit the current list and interval and posts a timer
 * restart to the handler thread. Config changes are made while holding the object returned by
 * Config.apply().
 */
package miv.astudio.sources.picture;

import java.util.LinkedList;
import java.util.List;

import miv.astudio.R;
import miv.astudio.common.files.DirectoryCache;
import miv.astudio.common.files.FileItem;
import miv.astudio.common.files.PathUtil;
import miv.astudio.common.thread.MessagesHandler;
import miv.astudio.modules.config.Config;
import miv.astudio.ui.btnmenu.ButtonsMenuCtrl;
import miv.astudio.ui.btnmenu.ButtonsMenuState;

public class PictureButtonsCtrl implements ButtonsMenuState.ButtonI {

    private static final String TAG = "PictureButtonsCtrl";
    private enum BUTTONS {PREV, PAUSE, NEXT}
    private final PictureLayerCfg pictureLayerCfg;
    private final PictureImpl pictureImpl;
    private final MessagesHandler handler;
    private final ButtonsMenuState buttonsMenuState;
    private final DirectoryCache directoryCache = new DirectoryCache();
    /**
     * True when navigation is possible: two or more entries, or a single entry that is a folder.
     */
    private boolean fewFilesFlag;

    public PictureButtonsCtrl(PictureLayerCfg pictureLayerCfg_, PictureImpl pictureImpl_) {
        pictureLayerCfg = pictureLayerCfg_;
        pictureImpl = pictureImpl_;
        handler = new MessagesHandler(TAG, null, true);
        buttonsMenuState = new ButtonsMenuState(handler, BUTTONS.class, this, R.string.picture);
        applySetttings();
    }

    /**
     * Interval in seconds the timer was last started with; -1 makes updateTimer treat the config
     * value as new and schedule again.
     */
    private int interval = -1;
    /**
     * timerRequestCount counts posts and timerCount counts runs; a run acts only when its count
     * equals the posts so far, so a timer replaced by a newer post does nothing. Example: from 0,
     * two posts make requests 2; the first run makes count 1 and is skipped, the second makes
     * count 2 and fires.
     */
    private int timerCount, timerRequestCount;

    private final Runnable runnableNext = new Runnable() {
        @Override
        public void run() {
            timerCount++;
            // The runnable re-posts itself before pressing Next, so the slideshow keeps going
            // while unpaused with a positive interval.
            if (timerCount == timerRequestCount && !pictureLayerCfg.isPause() && interval > 0) {
                timerRequestCount++;
                handler.postDelayed(runnableNext, interval * 1000);
                buttonsMenuState.pressed(BUTTONS.NEXT);
            }
        }
    };

    public void applySetttings() {
        List<String> contentList = pictureLayerCfg.getContentList();
        int fileNum = contentList.size();
        if (fileNum == 0) {
            fewFilesFlag = false;
        } else if (fileNum >= 2) {
            fewFilesFlag = true;
        } else {
            fewFilesFlag = PathUtil.isFolder(contentList.get(0));
        }
        if (fewFilesFlag) {
            buttonsMenuState.show(BUTTONS.PREV, R.drawable.ic_prev, R.string.previous);
            buttonsMenuState.show(BUTTONS.NEXT, R.drawable.ic_next, R.string.next);
        } else {
            buttonsMenuState.hide(BUTTONS.PREV);
            buttonsMenuState.hide(BUTTONS.NEXT);
        }
        // Pause appears only for a running slideshow: more than one picture and a non-zero
        // interval.
        if (!fewFilesFlag || pictureLayerCfg.getSlideshowInterval() == 0) {
            buttonsMenuState.hide(BUTTONS.PAUSE);
        } else {
            buttonsMenuState.show(BUTTONS.PAUSE, pictureLayerCfg.isPause() ? R.drawable.ic_play : R.drawable.ic_pause, R.string.play_stop);
        }
        handler.post(this::updateTimer);
    }

    private void updateTimer() {
        // An unchanged interval leaves a running timer alone; while paused, interval is reset so
        // that unpausing counts as a change and schedules again.
        if (!fewFilesFlag || interval == pictureLayerCfg.getSlideshowInterval()) {
            if (pictureLayerCfg.isPause()) {
                interval = -1;
            }
        } else {
            interval = pictureLayerCfg.getSlideshowInterval();
            if (interval > 0 && !pictureLayerCfg.isPause()) {
                timerRequestCount++;
                handler.postDelayed(runnableNext, interval * 1000);
            }
        }
    }

    @Override
    public void pressed(Object obj, ButtonsMenuState.ButtonItem buttonItem) {
        if (obj.equals(BUTTONS.PAUSE)) {
            synchronized (Config.apply()) {
                pictureLayerCfg.switchPause();
            }
            // Reset so the updateTimer posted by applySetttings reschedules for the new pause
            // state.
            interval = -1;
            applySetttings();
            return;
        }

        List<String> contentList = pictureLayerCfg.getContentList();
        if (contentList.isEmpty()) {
            return;
        }

        LinkedList<FileItem> subLinkedList = null;
        int selPos = pictureLayerCfg.getSelPos();
        // A stale selection outside the list is corrected to the first entry and saved.
        if (selPos < 0 || selPos >= contentList.size()) {
            pictureLayerCfg.setSelPos(0);
            selPos = 0;
        }
        String fileCurrent = contentList.get(selPos);
        int subSelPos = 0;
        // A folder that can't be listed leaves subLinkedList null and is then stepped over like a
        // single file.
        if (PathUtil.isFolder(fileCurrent)) {
            try {
                subLinkedList = directoryCache.getList(fileCurrent);
                subSelPos = pictureLayerCfg.getSubSelPos();
            } catch (Exception ignored) {
            }
        }

        buttonItem.state.enabled = true;
        switch ((BUTTONS) obj) {
            case PREV:
                // Steps back inside the folder first; from sub-position 0 it moves to the previous
                // entry, wrapping from the first entry to the last.
                if (subLinkedList != null) {
                    subSelPos--;
                    if (subSelPos >= 0) {
                        synchronized (Config.apply()) {
                            pictureLayerCfg.setSubSelPos(subSelPos);
                        }
                        pictureImpl.layerUpdate();
                        break;
                    }
                }
                selPos--;
                if (selPos < 0) {
                    selPos = contentList.size() - 1;
                }
                synchronized (Config.apply()) {
                    pictureLayerCfg.setSelPos(selPos);
                }
                fileCurrent = contentList.get(selPos);
                if (PathUtil.isFolder(fileCurrent)) {
                    try {
                        subLinkedList = directoryCache.getList(fileCurrent);
                        if (!subLinkedList.isEmpty()) {
                            // Entering a folder backwards selects its last file.
                            subSelPos = subLinkedList.size() - 1;
                        }
                        synchronized (Config.apply()) {
                            pictureLayerCfg.setSubSelPos(subSelPos);
                        }
                    } catch (Exception ignored) {
                    }
                }
                pictureImpl.layerUpdate();
                break;

            case NEXT:
                // Steps forward inside the folder; past its last file it moves to the next entry,
                // wrapping from the last entry to the first.
                if (subLinkedList != null) {
                    subSelPos++;
                    if (subSelPos < subLinkedList.size()) {
                        synchronized (Config.apply()) {
                            pictureLayerCfg.setSubSelPos(subSelPos);
                        }
                        pictureImpl.layerUpdate();
                        break;
                    }
                }
                selPos++;
                if (selPos >= contentList.size()) {
                    selPos = 0;
                }
                synchronized (Config.apply()) {
                    pictureLayerCfg.setSelPos(selPos);
                }
                fileCurrent = contentList.get(selPos);
                if (PathUtil.isFolder(fileCurrent)) {
                    try {
                        subLinkedList = directoryCache.getList(fileCurrent);
                        // When stepping forward into a folder, its first file is selected. An
                        // empty folder also starts at sub-position 0.
                        subSelPos = 0;
                        synchronized (Config.apply()) {
                            pictureLayerCfg.setSubSelPos(subSelPos);
                        }
                    } catch (Exception ignored) {
                    }
                }
                pictureImpl.layerUpdate();
                break;
        }
        // A manual step restarts the slideshow countdown from a full interval, and the older
        // pending post is skipped by the counter check.
        interval = -1;
        updateTimer();
        buttonsMenuState.update(buttonItem);
    }

    public void addMenu(ButtonsMenuCtrl buttonsMenuCtrl) {
        buttonsMenuState.addMenu(buttonsMenuCtrl);
        applySetttings();
        buttonsMenuCtrl.rebuildButtons();
    }

    public DirectoryCache getDirectoryCache() {
        return directoryCache;
    }

    public void close() {
        handler.end(TAG);
    }
}
