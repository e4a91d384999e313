/*
 * Tests config storage and two small utilities under Robolectric. openConfig stores the given JSON
 * under DATA_CFG, or removes it when null, then opens a new Config, so each check goes the way a
 * start does: read the pref, parse, fall back to the default. The checks cover a save and
 * read-back with concrete classes restored, class names of an older version mapped to today's,
 * broken JSON replaced by the default, pretty JSON that masks keys, rect rounding to a grid, and a
 * Uri turned into Base64 text and back.
 */
package miv.astudio.common;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import miv.astudio.common.geometry.RectF;
import miv.astudio.common.geometry.RectI;
import miv.astudio.core.encoders.video.VideoEncoderCfg;
import miv.astudio.core.output.buffer.OutputBufferCfg;
import miv.astudio.core.scene.cfg.RectCfg;
import miv.astudio.core.service.ServiceCfg;
import miv.astudio.core.streams.misc.StreamLinkedCfg;
import miv.astudio.modules.config.Config;
import miv.astudio.modules.config.RootCfg;
import miv.astudio.services.recorder.RecorderCfg;
import miv.astudio.services.rtmp.cfg.RTMPAddressBookSharedCfg;
import miv.astudio.services.rtmp.cfg.RTMPAddressCfg;
import miv.astudio.services.rtmp.cfg.RTMPCfg;
import miv.astudio.sources.camera.DevCameraCfg;
import miv.astudio.sources.picture.PictureLayerCfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {

    private static Config openConfig(String json) throws Exception {
        // With no stored config, open builds the default one, whose shown task is named Main.
        if (json == null) Pref.remove(P.DATA_CFG);
        else Pref.putStr(P.DATA_CFG, json);
        Config config = new Config();
        config.open();
        return config;
    }

    @Test
    public void configSavedAndReadBack() throws Exception {
        Config config = openConfig(null);
        RootCfg root = config.getRootCfg();
        assertEquals("Main", root.getShowTask().getName());
        root.getScenes().get(0).createLayer("picture", new RectCfg(10, 20, 300, 400), new PictureLayerCfg(), false);
        ServiceCfg service = new ServiceCfg("Rec", new RecorderCfg(), null);
        service.addStream(new VideoEncoderCfg("video/avc"));
        service.addStream(new StreamLinkedCfg(0, "audio/mp4a-latm"));
        root.getShowTask().addService(service);
        root.getSources().put(new DevCameraCfg());
        root.getServices().put(new RTMPAddressBookSharedCfg());
        // Close writes the config to DATA_CFG, which the read-back below takes from Pref.
        config.close();

        Config read = openConfig(Pref.getStr(P.DATA_CFG));
        RootCfg back = read.getRootCfg();
        read.close();
        // Equal JSON shows every field came back; the class checks below show the concrete
        // subclasses were built again, not just matching text.
        assertEquals(Json.toJson(root), Json.toJson(back));
        ServiceCfg serviceBack = back.getShowTask().getServicesList().get(0);
        assertTrue(serviceBack.getServiceCustomCfg() instanceof RecorderCfg);
        assertTrue(serviceBack.getOutputCfg() instanceof OutputBufferCfg);
        assertTrue(serviceBack.getStreams().get(0).get() instanceof VideoEncoderCfg);
        assertTrue(serviceBack.getStreams().get(1).get() instanceof StreamLinkedCfg);
        assertTrue(back.getSources().get(DevCameraCfg.class) instanceof DevCameraCfg);
        assertTrue(back.getServices().get(RTMPAddressBookSharedCfg.class) instanceof RTMPAddressBookSharedCfg);

        // A config of an older version: its classes had other names (RTMPClientCfg was renamed
        // twice).
        String old = Json.toJson(root)
                .replace(RecorderCfg.class.getName(), "miv.astudio.services.rtmp.cfg.RTMPClientCfg")
                .replace(OutputBufferCfg.class.getName(), "miv.astudio.core.output.buffer.StreamBufferCfg");
        read = openConfig(old);
        serviceBack = read.getRootCfg().getShowTask().getServicesList().get(0);
        read.close();
        // The older recorder class name now reads as RTMPCfg.
        assertTrue(serviceBack.getServiceCustomCfg() instanceof RTMPCfg);
        assertTrue(serviceBack.getOutputCfg() instanceof OutputBufferCfg);

        // A broken config is reported and replaced by the default one.
        read = openConfig("{\"tasks\":[{broken");
        read.close();
        assertEquals("Main", read.getRootCfg().getShowTask().getName());
        assertTrue(L.getLogs().contains("Config: open {\"tasks\":[{broken"));
    }

    @Test
    public void prettyJsonHidesSecrets() {
        RootCfg root = new RootCfg();
        RTMPAddressBookSharedCfg book = new RTMPAddressBookSharedCfg();
        RTMPAddressCfg address = new RTMPAddressCfg();
        address.setKey("streamkey123");
        address.setPassword("pass456");
        book.add(address);
        root.getServices().put(book);
        root.createTask("Main", root.createScene("Default", "dev_camera", new RectCfg(0, 0, 1, 1)))
                .addService(new ServiceCfg("Rec", new RecorderCfg(), null));

        // The pretty form replaces the stream key by three stars under the name skey and leaves
        // the password out, while the plain toJson, which is stored, keeps the key.
        String pretty = Json.toJsonPretty(root);
        assertFalse(pretty.contains("streamkey123"));
        assertFalse(pretty.contains("pass456"));
        assertTrue(pretty.contains("\"skey\": \"***\""));
        assertTrue(pretty.contains(RecorderCfg.class.getName()));
        assertTrue(Json.toJson(root).contains("streamkey123"));
    }

    @Test
    public void rectToPixelsAndUriAsText() {
        // Each coordinate rounds to the nearest pixel: 10.4 to 10, 20.6 to 21, 99.5 to 100.
        RectI r = new RectF(10.4f, 20.6f, 99.5f, 50f).toRectI(1);
        assertEquals(new RectI(10, 21, 100, 50), r);
        // With a step of 4 each coordinate goes to a multiple of 4: 5 to 4, 7 to 8, 50 to 48.
        assertEquals(new RectI(4, 8, 100, 48), new RectF(5f, 7f, 100f, 50f).toRectI(4));

        Uri uri = Uri.parse("content://com.example.docs/tree/primary%3APictures?x=1");
        String text = ParcelableUtil.marshall(uri);
        // The marshalled Uri is text of Base64 characters only, so it can be kept as a string.
        assertTrue(text.matches("[A-Za-z0-9+/=]+"));
        assertEquals(uri, ParcelableUtil.unmarshall(text, Uri.CREATOR));
        // Text that is no Base64 gives null rather than an exception.
        assertNull(ParcelableUtil.unmarshall("not base64 !", Uri.CREATOR));
    }
}
