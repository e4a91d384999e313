/*
 * Edits one RTMP address (name, host and path, stream key, secure transport, user and password),
 * or creates a new one when params carry no known id. Every field writes into a duplicate,
 * addressCfgEdit, which is kept as the params' static object so it survives rebuilds; the original
 * addressCfg changes only when the positive button saves. Each edit calls setSaveBtnState, which
 * uses needSave to check the host and path and the key, and to detect a change. With debugging
 * enabled, a long click on the name opens RTMPDebugAddressDialog, and the address it returns
 * replaces the edited copy in onResult.
 */
package miv.astudio.services.rtmp.ui;

import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.Gravity;
import android.widget.EditText;

import java.util.regex.Pattern;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.core.service.ServicesParams;
import miv.astudio.debug.Debug;
import miv.astudio.modules.config.Config;
import miv.astudio.services.rtmp.cfg.RTMPAddressBookSharedCfg;
import miv.astudio.services.rtmp.cfg.RTMPAddressCfg;
import miv.astudio.services.rtmp.cfg.RTMPCfg;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;
import miv.astudio.ui.utils.Dp;
import miv.astudio.ui.utils.UITools;

public class RTMPAddressDialog extends DialogFragmentEx {
    /**
     * Matches a host with no slash or colon, optional :port digits, then a slash and a segment;
     * find() searches inside the text, so "h:1935/app" and "h/app/x" match but a bare "h" does
     * not.
     */
    private static final Pattern rtmpUrlPattern = Pattern.compile( "([^/:]+)(?::(\\d+))*/([^/]+)" );

    private RTMPAddressBookSharedCfg addressBook;
    private RTMPAddressCfg addressCfg, addressCfgEdit;
    private EditText etUrl, etKey, etName;
    /**
     * True when no stored address was found; it changes how the save button is enabled and leaves
     * the password unmasked.
     */
    private boolean newAddressFlag = false;

    @Override
    public void build() {
        if ( null == ( addressBook = ServicesParams.getSharedCfg( RTMPAddressBookSharedCfg.class ) ) )
            return ;

        // An id from params selects an existing entry; a missing or unknown id falls through to
        // creating a fresh address.
        if ( getParams().isExists() )
             addressCfg = addressBook.getById( getParams().getInt() );

        if ( null == addressCfg ) {
            buildSave( false );
            newAddressFlag = true;
            addressCfg = new RTMPAddressCfg();
        }

        // the edited copy survives rebuilds of the dialog
        if ( null == ( addressCfgEdit = ( RTMPAddressCfg )getParams().getStaticObject() ) )
            getParams().setStaticObject( addressCfgEdit = addressCfg.dup() );

        etName = addEditText( R.string.name, addressCfgEdit.getName() );
        etName.requestFocus();
        etName.setSingleLine();
        if ( Debug.isEnabled() )
            etName.setOnLongClickListener( v -> {
                show( RTMPDebugAddressDialog.class );

                return false;
            } );
        UITools.setTextChangedListener( getDialogName() + " name", etName, ( text ) -> {
            addressCfgEdit.setName( text.toString() );
            setSaveBtnState();
        } );

        etUrl = addEditText2L( R.string.server_host_and_path, addressCfgEdit.getHostAndPath() );
        etUrl.setGravity( Gravity.CENTER );
        UITools.setTextChangedListener( getDialogName() + " url", etUrl, ( text ) -> {
                    addressCfgEdit.setHostAndPath( text.toString() );
                    setSaveBtnState();
                } );
        etUrl.setHint( "a.rtmp.youtube.com/live2" );
        etUrl.setInputType((etUrl.getInputType() & InputType.TYPE_MASK_FLAGS) | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // query characters are not allowed in the host and path
        etUrl.setFilters( new InputFilter[] { ( CharSequence source, int start,
                                                int end, Spanned dest, int dstart, int dend ) -> {
            // The whole inserted chunk is compared, so typing & or = alone is dropped by returning
            // an empty string, while null keeps the input.
            if ( source != null && "&=".contains( "" + source ) )
                return ( "" );

            return ( null );
        } });

        etKey = addEditText2L( R.string.stream_key, addressCfgEdit.getKey() );
        etKey.setGravity( Gravity.CENTER );
        UITools.setTextChangedListener( getDialogName() + " key", etKey, ( text ) -> {
                    addressCfgEdit.setKey( text.toString() );
                    setSaveBtnState();
                } );
        etKey.setHint( "xxxx-xxxx-xxxx-xxxx-xxxx" );
        etKey.setSingleLine();
        // the key is the last path segment, so it can't hold a slash
        etKey.setFilters( new InputFilter[]{ ( CharSequence source, int start,
                                                int end, Spanned dest, int dstart, int dend ) -> {
            // Same rule as the URL filter, applied to a single slash.
            if ( source != null && "/".contains( "" + source ) )
                return ( "" );

            return ( null );
        } });

        addCheckBox( R.string.secure_transport, addressCfgEdit.isSecurity(), isChecked -> {
            addressCfgEdit.setSecurity( isChecked );
            setSaveBtnState();
        } );

        EditText et = addEditText( R.string.user, addressCfgEdit.getUser() );
        et.setMinimumWidth( Dp.dpToPx( 160 ) );
        et.setSingleLine();
        UITools.setTextChangedListener( getDialogName() + " user", et, ( text ) -> {
            addressCfgEdit.setUser( text.toString() );
            setSaveBtnState();
        } );

        et = addEditText( R.string.password, addressCfgEdit.getPassword() );
        et.setMinimumWidth( Dp.dpToPx( 160 ) );
        et.setSingleLine();
        // The password is masked only for an existing address; a new one shows it as typed.
        if ( !newAddressFlag ) UITools.setEditTextPassword( et );
        UITools.setTextChangedListener( getDialogName() + " pass", et, ( text ) -> {
            addressCfgEdit.setPassword( text.toString() );
            setSaveBtnState();
        } );

        String titleText = ServicesParams.findServiceCfgCustomClass( RTMPCfg.class ).getDefName() +
                " " + A.s( R.string.address );

        setTitle( titleText );

        getPositive().setCallback( () -> {
            // When the data is invalid or unchanged, dismissAll runs and nothing is saved.
            if ( needSave() ) {
                String url = addressCfgEdit.getHostAndPath();

                // strip the scheme and a trailing slash
                int psn = url.indexOf( "://" );
                if ( -1 != psn ) url = url.substring( psn + 3 );

                if ( url.endsWith( "/" ) )
                    url = url.substring( 0, url.length() - 1 );

                addressCfgEdit.setHostAndPath( url );

                // The edited values are copied into the book's object under the config lock; an id
                // of -1 marks an address not yet in the book, so only that case is added.
                synchronized ( Config.apply() ) {
                    addressCfg.set( addressCfgEdit );
                    if ( -1 == addressCfg.getId() )
                        addressBook.add( addressCfg );
                }

                // The caller receives the id, and the address book dialog uses it to select or
                // refresh the address.
                setResult( addressCfg.getId() );
            }
            else
                dismissAll();
        } );

        setSaveBtnState();
    }

    private boolean needSave() {
         // Saving needs a host and path the pattern finds, a non-empty key and some difference
         // from the stored address, so an untouched existing address returns false.
         return ( rtmpUrlPattern.matcher( addressCfgEdit.getHostAndPath() ).find() &&
                 addressCfgEdit.getKey().length() > 0 &&
                 !addressCfgEdit.equals( addressCfg ) );
    }

    private void setSaveBtnState() {
        // An existing address passes the inverted check to buildSave, while a new one, whose save
        // button was built at the start, just enables or disables the positive button.
        if ( !newAddressFlag )
            buildSave( !needSave() );
        else
            getPositive().setEnabled( needSave() );
    }

    @Override
    public void onResult( final Class< ? > clazz, final Object... result ) {
        ( ( RTMPAddressCfg )result[ 0 ] ).setId( addressCfgEdit.getId() );

        // As the static object, it becomes addressCfgEdit in the build below, which refills every
        // field from it.
        getParams().setStaticObject( result[ 0 ] );

        clear();
        build();
    }
}
