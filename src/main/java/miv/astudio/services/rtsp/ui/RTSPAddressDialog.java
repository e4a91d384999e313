package miv.astudio.services.rtsp.ui;

import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;

import java.util.Arrays;
import java.util.regex.Pattern;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.common.Utils;
import miv.astudio.core.service.ServicesParams;
import miv.astudio.modules.config.Config;
import miv.astudio.services.rtsp.cfg.RTSPAddressBookSharedCfg;
import miv.astudio.services.rtsp.cfg.RTSPAddressCfg;
import miv.astudio.services.rtsp.cfg.RTSPCfg;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;
import miv.astudio.ui.utils.UITools;

/**
 * Edits a copy (addressCfgEdit) of one RTSP address, written back only on save. A server address
 * has a local port, a client address the URL to push to; both may have a user and password (for a
 * server, the digest credentials players must give) and TLS.
 */
public class RTSPAddressDialog extends DialogFragmentEx {
    private static final Pattern rtspUrlPattern = Pattern.compile("^rtsps?://[^/:]+(:\\d+)?(/.*)?$", Pattern.CASE_INSENSITIVE);

    private RTSPAddressBookSharedCfg addressBook;
    private RTSPAddressCfg addressCfg;
    private RTSPAddressCfg addressCfgEdit;
    private boolean newAddressFlag = false;

    private boolean needSave() {
        if (addressCfgEdit.getType() == RTSPAddressCfg.TYPE_CLIENT) {
            if (!rtspUrlPattern.matcher(addressCfgEdit.getUrl()).matches()) {
                return false;
            }
        }
        // a new address may keep the defaults (a server on port 5554)
        return newAddressFlag || !addressCfgEdit.equals(addressCfg);
    }

    private void setSaveBtnState() {
        if (!newAddressFlag) {
            buildSave(!needSave());
        } else {
            getPositive().setEnabled(needSave());
        }
    }

    public void rebuild() {
        clear();
        EditText editName = addEditText(R.string.name, addressCfgEdit.getName());
        editName.requestFocus();
        UITools.setTextChangedListener(getDialogName() + " name", editName, value -> {
            addressCfgEdit.setName(value);
            setSaveBtnState();
        });
        // spinner order follows TYPE_SERVER (0) and TYPE_CLIENT (1)
        addSpinner(R.string.mode, addressCfgEdit.getType(), Arrays.asList(A.s(R.string.server), A.s(R.string.client)), value -> {
            addressCfgEdit.setType(value);
            setSaveBtnState();
            // the port and the URL fields belong to one type each
            rebuild();
        });
        if (addressCfgEdit.getType() == RTSPAddressCfg.TYPE_SERVER) {
            EditText editPort = addEditText(R.string.server_port, "" + addressCfgEdit.getPort());
            UITools.setEditTextNumberDecimal(editPort);
            UITools.setTextChangedListener(getDialogName() + " port", editPort, value -> {
                // empty or out-of-range input falls back to the default port 5554
                int port = value.length() != 0 ? Utils.toInt(value) : -1;
                if (port <= 0 || port > 65535) {
                    port = 5554;
                }
                addressCfgEdit.setPort(port);
                setSaveBtnState();
            });
        } else {
            EditText editUrl = addEditText2L(R.string.url, addressCfgEdit.getUrl());
            editUrl.setGravity(Gravity.CENTER);
            editUrl.setHint("rtsp://host:554/live");
            editUrl.setInputType((editUrl.getInputType() & InputType.TYPE_MASK_FLAGS) | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            UITools.setTextChangedListener(getDialogName() + " url", editUrl, value -> {
                addressCfgEdit.setUrl(value.trim());
                setSaveBtnState();
            });
            addSpinner(R.string.transport, addressCfgEdit.isTCP() ? 0 : 1, Arrays.asList("TCP", "UDP"), value -> {
                addressCfgEdit.setProtocol(value == 0);
                setSaveBtnState();
            });
        }
        addCheckBox(R.string.secure_transport, addressCfgEdit.isTls(), isChecked -> {
            addressCfgEdit.setTls(isChecked);
            setSaveBtnState();
        });

        EditText editUser = addEditText(R.string.user, addressCfgEdit.getUser());
        UITools.setTextChangedListener(getDialogName() + " user", editUser, value -> {
            addressCfgEdit.setUser(value);
            setSaveBtnState();
        });
        EditText editPassword = addEditText(R.string.password, addressCfgEdit.getPassword());
        // a stored password is masked, a new one shown as typed
        if (!newAddressFlag) {
            UITools.setEditTextPassword(editPassword);
        }
        UITools.setTextChangedListener(getDialogName() + " pass", editPassword, value -> {
            addressCfgEdit.setPassword(value);
            setSaveBtnState();
        });
    }

    @Override
    public void build() {
        addressBook = (RTSPAddressBookSharedCfg) ServicesParams.getSharedCfg(RTSPAddressBookSharedCfg.class);
        if (addressBook == null) {
            return;
        }
        if (getParams().isExists()) {
            addressCfg = addressBook.getById(getParams().getInt());
        }
        // no id, or an id not in the book: a new address, saved only once it is valid
        if (addressCfg == null) {
            buildSave(false);
            newAddressFlag = true;
            addressCfg = new RTSPAddressCfg();
        }
        // the edited copy survives rebuilds of the dialog
        addressCfgEdit = (RTSPAddressCfg) getParams().getStaticObject();
        if (addressCfgEdit == null) {
            addressCfgEdit = addressCfg.dup();
            getParams().setStaticObject(addressCfgEdit);
        }
        rebuild();

        setTitle(ServicesParams.findServiceCfgCustomClass(RTSPCfg.class).getDefName() + " " + A.s(R.string.address));

        getPositive().setCallback(() -> {
            if (needSave()) {
                synchronized (Config.apply()) {
                    addressCfg.set(addressCfgEdit);
                    // an id of -1 marks an address not yet in the book
                    if (addressCfg.getId() == -1) {
                        addressBook.add(addressCfg);
                    }
                }
                // the caller reads result[0] as the Integer id
                setResult(addressCfg.getId());
            } else {
                dismissAll();
            }
        });

        setSaveBtnState();
    }
}
