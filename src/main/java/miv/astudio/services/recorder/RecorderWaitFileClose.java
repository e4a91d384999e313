/*
 * Blocks a caller until a file is closed, or for at most one second. The constructor starts a
 * FileObserver whose close events set the flag and notify under this instance's monitor. waiting()
 * then waits on that monitor only while the flag is unset, and stops the observer. If the observer
 * can't be created, the flag is set at once, so waiting() returns without delay.
 */
package miv.astudio.services.recorder;

import android.os.FileObserver;

import miv.astudio.common.L;

public class RecorderWaitFileClose {
    private static final String TAG = "RecorderWaitFileClose";

    private FileObserver fileObserver = null;
    private Boolean syncObj = false;

    public RecorderWaitFileClose(String filePath) {
        try {
            fileObserver = new FileObserver(filePath, FileObserver.CLOSE_WRITE | FileObserver.CLOSE_NOWRITE) {
                @Override
                public void onEvent(int event, String filePath) {
                    // Both close kinds count, whether or not the file was opened for writing.
                    if ((event & FileObserver.CLOSE_NOWRITE)>0 || (event & FileObserver.CLOSE_WRITE)>0)
                        try {
                            synchronized (RecorderWaitFileClose.this) {
                                syncObj = true;
                                RecorderWaitFileClose.this.notify();
                            }
                        } catch(Exception e) {
                            L.e(TAG, "~onEvent",e);
                        }
                }
            };
            fileObserver.startWatching();
        }
        catch(Exception e) {
            // Marking the file as closed here keeps waiting() from stalling the full second when
            // no observer exists.
            synchronized (this)  {
                syncObj = true;
            }
            L.e(TAG, "~WaitFileClose",e);
        }
    }

    public void waiting() {
        try {
            // Checking the flag under the same lock the observer uses means a close event that
            // fired before this call is not missed.
            synchronized (this) {
                if (syncObj == false) // Nếu chưa đóng file thì chờ đến khi đóng file hoặc tối đa 1s
                    wait(1000);
            }
            if (fileObserver!=null)
                fileObserver.stopWatching();
            // Clearing the reference makes a second waiting() call skip stopWatching.
            fileObserver = null;
        } catch(Exception e) {
            L.e(TAG, "~waiting",e);
        }
    }
}
