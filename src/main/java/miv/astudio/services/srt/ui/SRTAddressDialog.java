/*
 * Edits one SRT address entry. The entry is either an existing one looked up by id in the shared
 * address book or a new blank one. All edits go to a duplicate, so the stored entry changes only
 * on save. The duplicate lives in the params' static object, so it survives a rebuild and can be
 * replaced by a child result in onResult. Each field listener writes into the duplicate and
 * refreshes the save button through needSave. Saving copies the duplicate into the stored entry,
 * adds it to the book when its id is still -1, and returns the id.
 */
package miv.astudio.services.srt.ui;

import android.widget.EditText;

import java.util.Arrays;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.common.Utils;
import miv.astudio.common.calls.CallInt;
import miv.astudio.core.service.ServicesParams;
import miv.astudio.debug.Debug;
import miv.astudio.modules.config.Config;
import miv.astudio.services.srt.cfg.SRTAddressBookSharedCfg;
import miv.astudio.services.srt.cfg.SRTAddressCfg;
import miv.astudio.services.srt.cfg.SRTCfg;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;
import miv.astudio.ui.utils.UITools;

public class SRTAddressDialog extends DialogFragmentEx {
    private SRTAddressBookSharedCfg addressBook;

    private SRTAddressCfg addressCfg;
    /**
     * Working copy that every field writes into; the same object is stored as the params' static
     * object.
     */
    private SRTAddressCfg addressCfgEdit;

    /**
     * True when no stored entry was found by id, so a fresh SRTAddressCfg is being created.
     */
    private boolean newAddressFlag = false;

    /**
     * Needs both a non-empty address (outside mode 1) and a difference from the stored entry. For
     * example, mode 0 with an empty address gives false even after a name change, while mode 1
     * with an empty address and a new port gives true.
     */
    private boolean needSave() {
        // mode 1 (listener) needs no address
        if (!addressCfgEdit.isMode(1)) {
            if (addressCfgEdit.getAddress().length() == 0) {
                return false;
            }
        }
        return !addressCfgEdit.equals(addressCfg);
    }

    /**
     * Existing entries pass the inverse of needSave to buildSave. New entries enable or disable
     * the positive button directly.
     */
    private void setSaveBtnState() {
        if (!newAddressFlag) {
            buildSave(!needSave());
        } else {
            getPositive().setEnabled(needSave());
        }
    }

    /**
     * Recreates every field from addressCfgEdit, so values typed earlier reappear after a mode
     * change.
     */
    public void rebuild() {
        clear();
        EditText editName = addEditText(R.string.name, addressCfgEdit.getName());
        editName.requestFocus();
        UITools.setTextChangedListener(getDialogName() + " name", editName, value -> {
            addressCfgEdit.setName(value);
            setSaveBtnState();
        });
        // The label order gives caller 0, listener 1 and rendezvous 2, so mode 1 here is listener.
        addSpinner(R.string.mode, addressCfgEdit.getMode()
                , Arrays.asList(A.s(R.string.caller)
                        , A.s(R.string.listener)
                        , A.s(R.string.rendezvous))
                , new CallInt() {
                    @Override
                    public void back(int value) {
                        addressCfgEdit.setMode(value);
                        setSaveBtnState();
                        // Rebuilds so the address field appears or disappears for the new mode.
                        rebuild();
                    }
                });
        if (!addressCfgEdit.isMode(1)) {
            EditText editAddress = addEditText(R.string.address, addressCfgEdit.getAddress());

            editAddress.setHint("192.168.1.1");
            UITools.setTextChangedListener(getDialogName() + " adr", editAddress, value -> {
                addressCfgEdit.setAddress(value);
                setSaveBtnState();
            });

            // In debug builds a long press on the name fills a fixed address. It returns false, so
            // the long click is not consumed.
            if (Debug.isEnabled()) {
                editName.setOnLongClickListener(v -> {
                    addressCfgEdit.setAddress("192.168.1.104");
                    editAddress.setText("192.168.1.104");
                    setSaveBtnState();
                    return false;
                });
            }
        }
        EditText editPort = addEditText(R.string.port, "" + addressCfgEdit.getPort());
        UITools.setEditTextNumberDecimal(editPort);
        UITools.setTextChangedListener(getDialogName() + " port", editPort, value -> {
            // Empty, zero, negative or above-65535 input falls back to 5000. For example, "70000"
            // stores 5000 while the field still shows 70000.
            int port = value.length() != 0 ? Utils.toInt(value) : -1;
            if (port <= 0 || port > 65535) {
                port = 5000;
            }
            addressCfgEdit.setPort(port);
            setSaveBtnState();
        });

        EditText editLatency = addEditText(R.string.latency, "" + addressCfgEdit.getLatency());
        UITools.setEditTextNumberDecimal(editLatency);
        UITools.setTextChangedListener(getDialogName() + " lt", editLatency, value -> {
            // Empty or non-positive input stores 1000; there is no upper bound.
            int latency = value.length() != 0 ? Utils.toInt(value) : -1;
            if (latency <= 0) {
                latency = 1000;
            }
            addressCfgEdit.setLatency(latency);
            setSaveBtnState();
        });

        EditText editPassphrase = addEditText(R.string.passphrase, addressCfgEdit.getPassphrase());
        // The passphrase is masked only for existing entries; a new entry shows it as typed.
        if (!newAddressFlag) {
            UITools.setEditTextPassword(editPassphrase);
        }
        UITools.setTextChangedListener(getDialogName() + " pass", editPassphrase, value -> {
            addressCfgEdit.setPassphrase(value);
            setSaveBtnState();
        });

        EditText editStreamId = addEditText(R.string.stream_id, addressCfgEdit.getStreamId());
        UITools.setTextChangedListener(getDialogName() + " sid", editStreamId, value -> {
            addressCfgEdit.setStreamId(value);
            setSaveBtnState();
        });
    }

    @Override
    public void build() {
        addressBook = ServicesParams.getSharedCfg(SRTAddressBookSharedCfg.class);
        if (addressBook == null) {
            return;
        }
        // An id that is not in the book leaves addressCfg null, and the entry is then treated as
        // new.
        if (getParams().isExists()) {
            addressCfg = addressBook.getById(getParams().getInt());
        }
        if (addressCfg == null) {
            buildSave(false);
            newAddressFlag = true;
            addressCfg = new SRTAddressCfg();
        }
        // A working copy already held in params wins over a fresh duplicate. This keeps edits
        // across build calls, including the one made from onResult.
        addressCfgEdit = getParams().getStaticObject();
        if (addressCfgEdit == null) {
            addressCfgEdit = addressCfg.dup();
            getParams().setStaticObject(addressCfgEdit);
        }
        rebuild();

        setTitle(ServicesParams.findServiceCfgCustomClass(SRTCfg.class).getDefName() + " " + A.s(R.string.address));

        // With nothing to save the positive button closes all dialogs; otherwise the stored entry
        // is updated and its id returned.
        getPositive().setCallback(() -> {
            if (needSave()) {
                synchronized (Config.apply()) {
                    addressCfg.set(addressCfgEdit);
                    // An id of -1 marks an entry that is not yet in the book, so only then is it
                    // added.
                    if (addressCfg.getId() == -1) {
                        addressBook.add(addressCfg);
                    }
                }
                setResult(addressCfg.getId());
            } else {
                dismissAll();
            }
        });

        setSaveBtnState();
    }

    /**
     * Takes params[0] as a whole SRTAddressCfg from a child dialog, makes it the working copy and
     * runs build again from scratch.
     */
    @Override
    public void onResult(Class<?> _class, Object... params) {
        SRTAddressCfg curr = (SRTAddressCfg) params[0];
        // Keeps the edited entry's id on the incoming config so a later save still targets the
        // same book entry.
        curr.setId(addressCfgEdit.getId());
        getParams().setStaticObject(params[0]);
        clear();
        build();
    }
}
