/*
 * Shows and edits the recording settings of one service. It lists the writable storages found by
 * RecorderTools and sums the size of the service's existing recordings on each one. The controls
 * edit a copy of the service's RecorderCfg: storage, delete-old, split interval and the free-space
 * reserve. Every control handler writes into that copy and calls setSaveBtnState, which compares
 * the copy with the live config. Saving copies the edits into the live config and restarts the
 * service; a neutral button deletes all of the service's recordings on a worker thread.
 */
package miv.astudio.services.recorder;

import android.app.Activity;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.common.L;
import miv.astudio.common.Utils;
import miv.astudio.common.thread.ThreadEx;
import miv.astudio.core.service.Service;
import miv.astudio.modules.config.Config;
import miv.astudio.ui.dialogs.common.ConfirmDialog;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;
import miv.astudio.ui.dialogs.impl.DialogTools;
import miv.astudio.ui.utils.UITools;

public class RecorderSettingsDialog extends DialogFragmentEx {

    private Service service;
    private RecorderCfg recorderCfg;
    /**
     * Working copy changed by the controls; it is kept as the params' static object, so a later
     * build with the same params reuses the pending edits instead of duplicating the live config
     * again.
     */
    private RecorderCfg recorderCfgEdit;
    private Map<String, File> storagesAvailable;
    /**
     * Keys have the form "folder/fileName_storageKey", as built by
     * RecorderTools.getFilesForServices; the text after the last underscore is the storage key.
     */
    private TreeMap<String, File> usedFilesHash;
    /**
     * Total bytes of this service's recordings per storage key; a key with no files is absent, not
     * 0.
     */
    private HashMap<String, Long> usedSizeHash;

    private TextView tvStorageInfo;
    private LinearLayout linearLayoutSplit;
    private TextView tvLeaveInfo;

    /**
     * The positive button reads "close" while the copy equals the live config and "save" once
     * anything differs; the split-duration row is visible only while splitting is on. setCancelOff
     * is skipped while getDialog() returns null.
     */
    private void setSaveBtnState() {
        boolean s = recorderCfgEdit.equals(recorderCfg);
        linearLayoutSplit.setVisibility(recorderCfgEdit.isSplit() ? View.VISIBLE : View.GONE);
        getDialogButtons().getPositive().setText(s ? R.string.close : R.string.save);
        if (getDialog() != null)
            setCancelOff();
    }

    /**
     * Formats the automatic reserve of one storage; the key must be present in storagesAvailable,
     * otherwise getReserveFreeSpace receives null.
     */
    private String addLeaveFreeInfo(String key) {
        return Utils.getSizeStr(RecorderTools.getReserveFreeSpace(key, storagesAvailable.get(key)));
    }

    /**
     * The hint under the leave-free field appears only when leave-free is 0, meaning automatic.
     * For "All" it lists each storage's computed reserve on its own line; otherwise it shows one
     * "auto: size" line. It returns early until build has created the view.
     */
    private void updateLeaveFreeInfo() {
        try {
            if (tvLeaveInfo == null)
                return;
            tvLeaveInfo.setVisibility(recorderCfgEdit.getLeaveFreeMb() == 0 ? View.VISIBLE : View.GONE);
            if (recorderCfgEdit.getLeaveFreeMb() == 0) {
                StringBuilder sb = new StringBuilder();
                if (recorderCfgEdit.getStorage().equals("All")) {
                    for (Map.Entry<String, File> storage : storagesAvailable.entrySet()) {
                        if (storage.getValue() != null)
                            sb.append(RecorderTools.getName(storage.getKey()) + " " + addLeaveFreeInfo(storage.getKey()) + "\n");
                    }
                } else {
                    sb.append(A.s(R.string.auto) + ": " + addLeaveFreeInfo(recorderCfgEdit.getStorage()));
                }
                tvLeaveInfo.setText(sb.toString().trim());
            }
        } catch (Exception e) {
            L.e(getDialogName(), "updateLeaveFreeInfo", e);
        }
    }

    /**
     * Produces " total, free: x, used: y" for one storage; a storage with no recordings has a null
     * used size, which is shown as 0.
     */
    private static String addStorageInfo(File value, Long used) {
        return " " + Utils.getSizeStr(value.getTotalSpace()) + ", "
                + A.s(R.string.free) + ": " + Utils.getSizeStr(value.getFreeSpace()) + ", "
                + A.s(R.string.used) + ": " + Utils.getSizeStr(used == null ? 0 :used);

    }

    /**
     * For "All" this writes one line per storage; otherwise it writes only the selected storage,
     * and the text stays empty if that key is not among the current storages. It always ends by
     * refreshing the leave-free hint.
     */
    private void updateStorageInfo() {
        try {
            StringBuilder sb = new StringBuilder();
            if (recorderCfgEdit.getStorage().equals("All")) {
                for (Map.Entry<String, File> storage : storagesAvailable.entrySet()) {
                    if (storage.getValue() != null)
                        sb.append(RecorderTools.getName(storage.getKey()) + addStorageInfo(storage.getValue(), usedSizeHash.get(storage.getKey())) + "\n");
                }
            } else {
                File rd = storagesAvailable.get(recorderCfgEdit.getStorage());
                if (rd != null)
                    sb.append(addStorageInfo(rd, usedSizeHash.get(recorderCfgEdit.getStorage())));
            }
            tvStorageInfo.setText(sb.toString().trim());
        } catch (Exception e) {
            L.e(getDialogName(), "updateStorageInfo", e);
        }
        updateLeaveFreeInfo();
    }

    @Override
    public void build() {
        service = getParams().get();
        storagesAvailable = RecorderTools.getStorageDirs();
        usedFilesHash = RecorderTools.getFilesForService(storagesAvailable, service);
        usedSizeHash = new HashMap<>();
        // Sums file lengths per storage, e.g. key "d/f_3_4_cam.mp4_Int" adds to "Int". Storage
        // keys ("Int", "Ext", "ExtN") contain no underscore, so the last underscore reliably
        // separates the key.
        for (Map.Entry<String, File> fe : usedFilesHash.entrySet()) {
            String key = fe.getKey().substring(fe.getKey().lastIndexOf("_") + 1); //storage key
            Long val = usedSizeHash.get(key);
            if (val == null)
                val = 0L;
            val = val + fe.getValue().length();
            usedSizeHash.put(key, val);
        }

        recorderCfg = service.getServiceCustomCfg();
        // Only the first build duplicates the live config; later builds pick up the stored copy
        // with its unsaved edits.
        recorderCfgEdit = getParams().getStaticObject();
        if (recorderCfgEdit == null) {
            recorderCfgEdit = recorderCfg.dup();
            getParams().setStaticObject(recorderCfgEdit);
        }
        List<String> storageValues = new LinkedList<>();
        List<String> storageNames = new LinkedList<>();
        for (String key : storagesAvailable.keySet()) {
            storageValues.add(key);
            storageNames.add(RecorderTools.getName(key));
        }
        // The "All" choice is offered only when more than one storage exists; storageValues and
        // storageNames stay parallel by index.
        if (storageValues.size() > 1) {
            storageValues.add("All");
            storageNames.add(RecorderTools.getName("All"));
        }
        // selectedIndex stays -1 when the configured storage is not among the storages found now.
        int selectedIndex = -1;
        for (int i = 0; i < storageValues.size(); i++) {
            if (recorderCfgEdit.getStorage().equals(storageValues.get(i)))
                selectedIndex = i;
        }
        // In that case a red notice names the originally configured storage, and the copy is
        // switched to the storage with the most free space after the reserve. The copy now differs
        // from the live config, so the button offers save.
        if (selectedIndex == -1) {
            TextView tv = addTextView(A.s(R.string.storage)
                    + " \"" + RecorderTools.getName(recorderCfg.getStorage()) +"\" "
                    + A.s(R.string.not_found));
            tv.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
            tv.setTextColor(Color.RED);

            recorderCfgEdit.setStorage(RecorderTools.getMaxFreeSpaceStorage(storagesAvailable, recorderCfg));
            for (int i = 0; i < storageValues.size(); i++) {
                if (recorderCfgEdit.getStorage().equals(storageValues.get(i)))
                    selectedIndex = i;
            }
        }
        // The spinner reports an index, which is mapped back to the storage key, not the display
        // name, before it is stored.
        DialogTools.setBottom0Padding(addSpinner(R.string.storage, selectedIndex, storageNames, (i) -> {
            recorderCfgEdit.setStorage(storageValues.get(i));
            setSaveBtnState();
            updateStorageInfo();
        }));
        DialogTools.setTop0Padding(tvStorageInfo = addSmallTextView(""));
        tvStorageInfo.setGravity(Gravity.END);

        addSwitch(R.string.delete_old, recorderCfgEdit.isDeleteOld(), (value)-> {
            recorderCfgEdit.setDeleteOld(value);
            setSaveBtnState();
        });

        addSwitch(R.string.split_record, recorderCfgEdit.isSplit(), (value)-> {
            recorderCfgEdit.setSplit(value);
            setSaveBtnState();
        });

        linearLayoutSplit = addLinearLayoutV();
        EditText etSplit = addEditText("   " + A.s(R.string.file_duration_min),  "" + recorderCfgEdit.getSplitIntervalMin());
        UITools.setTextChangedListener(getDialogName() + " dur", etSplit, (s)-> {
            // An empty field stores 0.
            recorderCfgEdit.setSplitInterval(s.length() > 0 ? miv.astudio.common.O.toInt(s) : 0);
            setSaveBtnState();
        });
        etSplit.setInputType(InputType.TYPE_CLASS_NUMBER);

        setParent();

        // A reserve of 0 is shown as an empty field with an "auto" hint, and clearing the field
        // stores 0 again, which selects the automatic reserve.
        EditText etLeaveFree = addEditText(R.string.leave_free,  recorderCfgEdit.getLeaveFreeMb() == 0 ? "" : ""+recorderCfgEdit.getLeaveFreeMb());
        UITools.setTextChangedListener(getDialogName() + " free", etLeaveFree, (s)-> {
            recorderCfgEdit.setLeaveFree(s.length() > 0 ? miv.astudio.common.O.toInt(s) : 0);
            setSaveBtnState();
            updateLeaveFreeInfo();
        });
        etLeaveFree.setHint(A.s(R.string.auto).toLowerCase());
        etLeaveFree.setInputType(InputType.TYPE_CLASS_NUMBER);
        DialogTools.setTop0Padding(tvLeaveInfo = addSmallTextView(""));
        tvLeaveInfo.setGravity(Gravity.END);

        // Enabled only when the service has recordings; disableDismiss keeps the dialog open after
        // the press.
        setNeutral(R.string.delete_files).setEnabled(usedFilesHash.size() > 0)
                .setCallback(() -> {
                    show(ConfirmDialog.class, A.s(R.string.delete_all_files_by_service))
                            .setResultCallBack((dr) -> {
                                // The button is disabled before the worker starts, so the deletion
                                // cannot be started twice. The delete results are not checked, and
                                // both maps are cleared regardless.
                                getDialogButtons().getNeutral().setEnabled(false);
                                ThreadEx.start("DelFiles", () -> {
                                    try {
                                        for (File f : usedFilesHash.values())
                                            f.delete();
                                        usedFilesHash.clear();
                                        usedSizeHash.clear();
                                        // The refresh is posted to the UI thread only while the
                                        // fragment is still attached to an activity.
                                        Activity act = getActivity();
                                        if (act != null)
                                            act.runOnUiThread(() -> updateStorageInfo());
                                    } catch (Exception e) {
                                        L.e(getDialogName(), "run", e);
                                    }
                                });
                            });
                }).disableDismiss();
        buildChild(service.getServiceParams().getDefName() + " " + A.s(R.string.settings).toLowerCase());
        // Saves only when something changed; otherwise it just closes the dialogs.
        setPositive(R.string.save).setCallback(() -> {
            if (!recorderCfgEdit.equals(recorderCfg))
                save();
            else
                dismissAll();
        });
        setSaveBtnState();
        updateStorageInfo();
    }

    /**
     * Copies the edits into the live config while holding the object returned by Config.apply() as
     * a lock, then restarts the service.
     */
    private void save() {
        synchronized (Config.apply()) {
            recorderCfg.set(recorderCfgEdit);
        }
        service.restart();
    }

}
