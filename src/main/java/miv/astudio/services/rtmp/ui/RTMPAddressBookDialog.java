/*
 * Shows the shared RTMP address book as a reorderable choice list where addresses can be picked,
 * edited, added or removed. build loads the shared address book, then rebuild reads an optional
 * Service from the dialog params and fills the list. When a service is given, picking an address
 * rewrites its RTMPCfg address id and restarts it; otherwise the chosen id is handed back through
 * setResult. Adding and editing go through RTMPAddressDialog, whose saved id arrives in onResult,
 * which then rebuilds the list. Config changes happen inside synchronized ( Config.apply() )
 * blocks.
 */
package miv.astudio.services.rtmp.ui;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.base.Modules;
import miv.astudio.common.calls.Call;
import miv.astudio.core.service.Service;
import miv.astudio.core.service.ServiceCfg;
import miv.astudio.core.service.ServicesParams;
import miv.astudio.core.task.TaskCfg;
import miv.astudio.modules.config.Config;
import miv.astudio.services.rtmp.cfg.RTMPAddressBookSharedCfg;
import miv.astudio.services.rtmp.cfg.RTMPAddressCfg;
import miv.astudio.services.rtmp.cfg.RTMPCfg;
import miv.astudio.ui.custom.ChoiceListView;
import miv.astudio.ui.dialogs.common.ConfirmDialog;
import miv.astudio.ui.dialogs.common.MessageBoxDialog;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;

public class RTMPAddressBookDialog extends DialogFragmentEx {
    private RTMPAddressBookSharedCfg addressBook;
    /**
     * Set by rebuild only when the dialog was opened with a Service; both stay null when it is
     * used just to pick an address.
     */
    private RTMPCfg rtmpCfg;
    private Service service;

    @Override
    public void build() {
        // Without the shared address book nothing is built and the dialog stays empty.
        if ( null == ( addressBook = ServicesParams.getSharedCfg( RTMPAddressBookSharedCfg.class ) ) )
            return ;

        rebuild();

        String titleText = ServicesParams.findServiceCfgCustomClass( RTMPCfg.class ).getDefName() +
                " " + A.s( R.string.address_book );

        buildChild( titleText );
        // The neutral button opens RTMPAddressDialog without an id, so it creates a new address.
        setNeutral( R.string.add_address ).setCallback( () -> { show( RTMPAddressDialog.class ); } ).
                disableDismiss();
    }

    public void rebuild() {
        // Params are read again on every rebuild, so the service and its RTMPCfg are taken afresh
        // after onResult.
        if ( getParams().isExists() ) {
            service = ( Service )getParams().get();
            rtmpCfg = ( RTMPCfg )service.getServiceCustomCfg();
        }

        // Clearing the body first stops rows from piling up each time rebuild runs again.
        body.removeAllViews();

        final ChoiceListView ilo = addChoiceListView();

        ilo.enableMove( addressBook.getAddressBookList() );

        for ( final RTMPAddressCfg address : addressBook.getAddressBookList() ) {
            // an address referenced by any RTMP service of any task can't be removed or taken by another one
            boolean deleteEnabled = true;

            // The break leaves only the inner loop, but a single match is enough to clear the
            // flag.
            for ( final TaskCfg task : Modules.getModule( Config.class ).getRootCfg().getTasks() )
                for ( final ServiceCfg serviceCfg : task.getServicesList() )
                    if ( serviceCfg.getServiceCustomCfg() instanceof RTMPCfg &&
                            address.getId() == ( ( RTMPCfg )serviceCfg.getServiceCustomCfg() ).getAddressId() ) {
                        deleteEnabled = false;

                        break;
                    }

            final boolean finalDeleteEnabled = deleteEnabled;

            // A row is checked only when the bound service already uses that address; with no
            // service, no row is checked.
            final ChoiceListView.PMenu menu = ilo.add( address.getLabel(),
                    null == rtmpCfg ? false : rtmpCfg.getAddressId() == address.getId(),
                    0,
                    new Call() { @Override public void back() {
                        // Picking is allowed for the service's current address or for an address
                        // no service uses; an address used by another task's service goes to the
                        // message box instead.
                        if ( null != rtmpCfg && rtmpCfg.getAddressId() == address.getId() ||
                                 finalDeleteEnabled ) {
                            dismiss();

                            // With no service the dialog acts as a picker and returns the id; with
                            // one, a different id is written and the service restarted, while
                            // picking the current address only dismisses.
                            if ( null == rtmpCfg )
                                setResult( address.getId() );
                            else if ( rtmpCfg.getAddressId() != address.getId() ) {
                                synchronized ( Config.apply() ) { rtmpCfg.setAddressId( address.getId() ); }

                                service.restart();
                            }
                        }
                        else
                            show( MessageBoxDialog.class,
                                    A.s( R.string.this_address_already_use ) );
                    } } ).
            add( R.string.settings, () -> {
                // Passing the id makes the editor load and change this entry instead of creating a
                // new one.
                show( RTMPAddressDialog.class, address.getId() );
            } );

            // Only addresses that no service refers to get a remove entry.
            if ( finalDeleteEnabled )
                menu.add( R.string.remove, () -> {
                    show( ConfirmDialog.class, A.s( R.string.remove ) + " " +
                            address.getLabel() ).setResultCallBack( result -> {
                        // The removal runs only from the confirm callback.
                        synchronized ( Config.apply() ) { addressBook.remove( address ); }
                    } );
                } );
        }
    }

    @Override
    public void onResult( final Class< ? > clazz, final Object... result ) {
        // result[ 0 ] is the Integer id of the address just saved.
        if ( RTMPAddressDialog.class == clazz ) {
            if ( null != rtmpCfg ) {
                // The service switches only to a different address that no service uses, so a
                // newly added address is selected right away.
                if ( rtmpCfg.getAddressId() != ( ( Integer )result[ 0 ] ) && !isAddressInUse( ( Integer )result[ 0 ] ) )
                    synchronized ( Config.apply() ) { rtmpCfg.setAddressId( ( Integer )result[ 0 ] ); }
            }
            else {
                // Without a service, the saved address becomes this dialog's picked result.
                dismiss();
                setResult( ( Integer )result[ 0 ] );
            }

            // The restart runs even when the id is unchanged, so edits to the current address
            // reach the service.
            if ( null != service ) service.restart();
        }

        // Every result, from any dialog class, rebuilds the list.
        rebuild();
    }

    /**
     * True when any RTMP service of any task refers to the id, including the service bound to this
     * dialog.
     */
    private static boolean isAddressInUse( final int id ) {
        for ( final TaskCfg task : Modules.getModule( Config.class ).getRootCfg().getTasks() )
            for ( final ServiceCfg serviceCfg : task.getServicesList() )
                if ( serviceCfg.getServiceCustomCfg() instanceof RTMPCfg &&
                        id == ( ( RTMPCfg )serviceCfg.getServiceCustomCfg() ).getAddressId() )
                    return true;

        return false;
    }
}
