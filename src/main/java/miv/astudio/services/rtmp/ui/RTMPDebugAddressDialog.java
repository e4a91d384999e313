/*
 * Lists fixed sample RTMP URLs for debugging. Choosing one turns it into a new RTMPAddressCfg
 * through getRTMPAddressCfg, returns that as the dialog result and closes; the positive button
 * only goes back.
 */
package miv.astudio.services.rtmp.ui;

import miv.astudio.R;
import miv.astudio.services.rtmp.cfg.RTMPAddressCfg;
import miv.astudio.ui.custom.ChoiceListView;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;

public class RTMPDebugAddressDialog extends DialogFragmentEx {
    private static final String[] URLS = {
            "rtmp://rtmp.facecast.io/live/STREAM_KEY",
            "rtmp://live-hel.twitch.tv/app/STREAM_KEY",
            "rtmp://a.rtmp.youtube.com/live2/STREAM_KEY",
            "rtmp://stream3.vkuserlive.com:443/vlive.STREAM_ID/STREAM_KEY",
            "rtmps://live-api-s.facebook.com:443/rtmp/STREAM_KEY?s_bl=1&s_psm=1&s_sc=STREAM_ID&s_sw=0&s_vt=api-s&a=ACCESS_TOKEN",
            "rtmp://192.168.1.3/live/stream",
            "rtmp://192.168.1.99/live/stream",
    };

    public static final String DEF_STREAM = "rtmp://192.168.1.3/live/stream";

    @Override
    public void build() {
        ChoiceListView clv = addChoiceListView();

        for ( final String url : URLS )
            clv.add( url, () -> {
                // The result is a whole RTMPAddressCfg rather than an id, which is what
                // RTMPAddressDialog.onResult casts it to.
                setResult( getRTMPAddressCfg( url ) );
                dismiss();
            } );

        setPositive( R.string.back );
    }

    // splits a full url into host and path, and the stream key after the last slash
    public static RTMPAddressCfg getRTMPAddressCfg( final String url ) {
        RTMPAddressCfg addressCfg = new RTMPAddressCfg();
        addressCfg.setSecurity( url.startsWith( "rtmps://" ) );
        String uri = url.substring( url.indexOf( "://" ) + 3 );

        // The last slash does the split, giving host and path "h:443/app" and key "k"; any query
        // text after the key stays part of the key.
        int psn = uri.lastIndexOf( "/" );
        addressCfg.setHostAndPath( uri.substring( 0, psn ) );
        addressCfg.setKey( uri.substring( psn + 1 ) );

        return addressCfg;
    }
}
