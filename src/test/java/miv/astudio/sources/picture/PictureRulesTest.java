package miv.astudio.sources.picture;

import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import miv.astudio.common.files.DirectoryCache;
import miv.astudio.common.files.FileItem;
import miv.astudio.common.files.PathUtil;
import miv.astudio.common.geometry.RectAndScale;
import miv.astudio.common.geometry.RectF;
import miv.astudio.common.geometry.RectI;
import miv.astudio.common.geometry.Size;
import miv.astudio.core.scene.cfg.CropCfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PictureRulesTest {

    private static PictureParams picture(int width, int height, CropCfg crop) {
        PictureParams params = new PictureParams("2/p.jpg", null, crop, new Size(1920, 1080));
        params.setFullBitmapSize(new Size(width, height));
        return params;
    }

    private static void assertLoad(int scale, RectI rect, RectAndScale load) {
        assertEquals(scale, load.scale);
        assertEquals(rect, load.rect);
    }

    @Test
    public void loadScaleCropAndViewport() {
        // Below 2.1 MP the whole picture loads at full scale; above, the inSampleSize follows the layer
        // (1920x320 of a 6000x1000 picture: 3), or the plain ratio after a failed region decode (0, so 1).
        assertLoad(1, new RectI(0, 0, 1000, 1000), PictureMath.calcRectAndScale(picture(1000, 1000, null), false));
        assertLoad(3, new RectI(0, 0, 6000, 1000), PictureMath.calcRectAndScale(picture(6000, 1000, null), false));
        assertLoad(1, new RectI(0, 0, 6000, 1000), PictureMath.calcRectAndScale(picture(6000, 1000, null), true));
        // Zoomed 2x: only the middle region of the layer's aspect is loaded.
        CropCfg zoom = new CropCfg();
        zoom.setScale(200);
        assertLoad(1, new RectI(667, 750, 2666, 1500), PictureMath.calcRectAndScale(picture(4000, 3000, zoom), false));

        // A view running past the loaded bitmap's right edge: the texture is sampled from its overlap
        // and drawn into the matching part of the output.
        PictureParams loaded = picture(2000, 1000, null);
        loaded.textureSize = new Size(1000, 500);
        loaded.setBitmap(null, new RectAndScale(1, new Size(2000, 1000)));
        RectF draw = new RectF(1500, 0, 1000, 1000);
        assertEquals(new RectI(0, 0, 960, 1080), PictureMath.calcCrop(new CropCfg(), draw, loaded, new Size(1920, 1080)));
        assertEquals("750.0 0.0 250.0 500.0", draw.x + " " + draw.y + " " + draw.width + " " + draw.height);
        assertNull(PictureMath.calcCrop(new CropCfg(), new RectF(2500, 0, 100, 100), loaded, new Size(1920, 1080)));

        // During a cross-fade both pictures fit a buffer of the layer's aspect, each centred in it.
        assertEquals(new Size(1777, 1000), PictureMath.merge2Size(new Size(1280, 720), new Size(1000, 1000), new Size(1920, 1080)));
        RectI square = new RectI(0, 0, 1000, 1000);
        PictureMath.modViewportRect(new Size(1920, 1080), square);
        assertEquals(new RectI(420, 0, 1080, 1080), square);
    }

    @Test
    public void listItemsOfFoldersFilesAndDocuments() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Trip");
        folder.mkdirs();
        for (String name : new String[]{"b.JPG", "a.png", "C.jpeg", "notes.txt"})
            new File(folder, name).createNewFile();

        // A picked folder on the external storage is kept as a path: flags 1 (folder) and 2 (path).
        String item = PathUtil.getEncodedFileItem(true, Uri.fromFile(folder));
        assertEquals("3" + folder.getPath(), item);
        assertTrue(PathUtil.isFolder(item));
        assertEquals("Trip", PathUtil.getFileName(item));

        // Its pictures, case-insensitively by name; each opens as a plain file.
        List<String> names = new ArrayList<>();
        for (FileItem file : new DirectoryCache().getList(item)) names.add(file.name);
        assertEquals(List.of("a.png", "b.JPG", "C.jpeg"), names);
        String file = new DirectoryCache().getList(item).get(0).getEncodedFileItem();
        assertEquals("2" + new File(folder, "a.png").getPath(), file);
        assertFalse(PathUtil.isFolder(file));

        // A picked document with no known path is kept as its Uri, named by the Uri's end.
        String doc = PathUtil.getEncodedFileItem(false, Uri.parse("content://media.example/document/image%3A42"));
        assertEquals('0', doc.charAt(0));
        assertEquals("image:42", PathUtil.getFileName(doc));
    }
}
