/*
 * Configuration of one scene: name, id, an ordered list of layers with one focused by index,
 * lazily created decoration and microphone level configs, and two System.nanoTime stamps. Changes
 * to the look stamp updateTick, and adding or removing a layer also stamps updateAudioTick, so
 * readers can compare ticks to detect changes. Reordering builds a new synchronized list and swaps
 * it in. CoordPxTools collision and overlap checks on the layers' rectangles decide how far the
 * focused layer moves. New layer ids are the largest existing id plus one.
 */
package miv.astudio.core.scene.cfg;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import miv.astudio.base.Modules;
import miv.astudio.common.Dupable;
import miv.astudio.core.audio.cfg.AudioLevelCfg;
import miv.astudio.core.decor.DecorCfg;
import miv.astudio.modules.sources.SourceI;
import miv.astudio.modules.sources.Sources;
import miv.astudio.ui.surface.CoordPxTools;

public class SceneCfg implements Dupable<SceneCfg>, DecorCfg.DecorI {
    private String name;
    private final int id;

    /**
     * Position in layers, not a layer id; getFocusLayer walks the list to it and returns null when
     * no layer sits at that position.
     */
    private int focusLayerIndex = 0;
    private List<LayerCfg> layers = Collections.synchronizedList(new LinkedList<LayerCfg>());

    private transient volatile long updateTick = 0;//kdy dochazi k aktualizaci vzhledu scény
    private transient volatile long updateAudioTick = 0;//kdy dochazi k aktualizaci zdroje zvuku kompozitoru

    private DecorCfg decorCfg = null;//vytvari se az pri prvnim pouziti

    private AudioLevelCfg micLevel = null;

    public SceneCfg(int id, String name, String firstLayerType, RectCfg firstRectCfg) {
        this.id = id;
        this.name = name;
        // A null first layer type gives an empty scene, which dup relies on.
        if (firstLayerType != null) this.createLayer(firstLayerType, firstRectCfg, null, false);
    }

    public DecorCfg getDecorCfg() {
        if (decorCfg == null) decorCfg = new DecorCfg();
        return decorCfg;
    }

    public AudioLevelCfg getMicrophoneLevelCfg() {
        if (micLevel == null) micLevel = new AudioLevelCfg(true);
        return micLevel;
    }

    @Override
    public SceneCfg dup() {
        SceneCfg r = new SceneCfg(id, name, null, null);
        r.focusLayerIndex = focusLayerIndex;
        r.updateTick = updateTick;
        // The layers are duplicated into a new list, so reordering or adding layers in one scene
        // does not change the other's list.
        r.layers = Collections.synchronizedList(new LinkedList<LayerCfg>());
        for (LayerCfg s : layers) {
            r.layers.add(s.dup());
        }

        r.decorCfg = getDecorCfg();

        //TODO micLevel

        return r;
    }

    public long getUpdateTick() {
        return updateTick;
    }

    public void setUpdate() {
        this.updateTick = System.nanoTime();
    }

    public long getUpdateAudioTick() {
        return updateAudioTick;
    }

    public void setUpdateAudio() {
        this.updateAudioTick = System.nanoTime();
    }

    public int getId() {
        return id;
    }

    public List<LayerCfg> getLayers() {
        return layers;
    }

    public LayerCfg getFocusLayer() {
        int index = 0;
        for (LayerCfg ls : layers) {
            if (index++ == focusLayerIndex) return ls;
        }
        return null;
    }

    public int getFocusLayerIndex() {
        return focusLayerIndex;
    }

    public void moveFocusLayerToDown() {
        LayerCfg fs = getFocusLayer();

        //to keep order of the source
        int index = 0;
        // Scans only the layers below the focused one. fiNew ends at the last of them whose
        // rectangle collides with the focused one. It is reset to -1 by any such layer that
        // checkOverlapLayer reports, and with no target left the focus stays put.
        int fiNew = -1;
        for (LayerCfg s : layers) {
            if (index >= focusLayerIndex) break;
            if (CoordPxTools.checkCollisionLayers(fs.getRectCfg(), s.getRectCfg())) fiNew = index;
            if (CoordPxTools.checkOverlapLayer(s.getRectCfg(), fs.getRectCfg())) fiNew = -1;
            index++;
        }
        if (fiNew < 0) fiNew = focusLayerIndex;
        index = 0;
        List<LayerCfg> nw = Collections.synchronizedList(new LinkedList<LayerCfg>());
        // Example: layers A,B,C,D with focus 3 and fiNew 1 rebuild as A,D,B,C, and the focus index
        // becomes 1.
        for (LayerCfg s : layers) {
            //prijde novy index a ze source z aktualni pozice odeber
            if (index == fiNew) nw.add(fs);
            if (index != focusLayerIndex) nw.add(s);
            index++;
        }
        layers = nw;
        focusLayerIndex = fiNew;

        setUpdate();
    }

    public void moveFocusLayerToUp() {
        List<LayerCfg> nw = Collections.synchronizedList(new LinkedList<LayerCfg>());
        int index = 0;
        LayerCfg fs = null;
        int fiNew = focusLayerIndex;//defaultne se ponecha

        // Copies the other layers in order; once the focused layer has been passed, it is inserted
        // right after the first later layer that collides with it. Example: A,B,C,D with focus 1
        // and C colliding give A,C,B,D and focus 2.
        for (LayerCfg s : layers) {
            if (index != focusLayerIndex) {
                nw.add(s);

                if (fs != null) {//ma se jeste ten focused dodat
                    if (CoordPxTools.checkCollisionLayers(fs.getRectCfg(), s.getRectCfg())) {
                        nw.add(fs);
                        fs = null;
                        fiNew = index;
                    }
                }
            } else {
                fs = s;
            }
            index++;
        }
        // With no colliding layer above, the focused layer goes to the end of the list, the top.
        if (fs != null) {
            nw.add(fs);//zasobnik je mensi, tak staci navysit index
            focusLayerIndex = nw.size() - 1;
        } else {
            focusLayerIndex = fiNew;
        }
        layers = nw;

        setUpdate();
    }

    public void removeFocusLayers() {
        LayerCfg fs = getFocusLayer();
        // Focus moves one step down and stops at 0; it becomes -1 only when the list was already
        // empty.
        focusLayerIndex = layers.size() == 0 ? -1 : Math.max(0, focusLayerIndex - 1);
        setUpdate();
        setUpdateAudio();

        layers.remove(fs);
        if (fs == null) return;

        // The source registered for the layer's type is told through layerRemove; types without a
        // source are skipped.
        SourceI src = Modules.getModule(Sources.class).getSource(fs.getType());
        if (src != null) src.layerRemove(fs);
    }

    /**
     * Example: ids 1,4,2 give new id 5, and an empty scene gives 1. The method is synchronized, so
     * concurrent calls do not compute the same id.
     */
    public synchronized void createLayer(String type, RectCfg rectCfg, Object sourceCfg, boolean replace) {
        int newId = 0;
        for (LayerCfg s : layers) {
            if (newId < s.getId()) newId = s.getId();
        }
        newId++;

        LayerCfg ls = new LayerCfg(newId, type, rectCfg, sourceCfg);
        if (replace) {
            // replace swaps the focused layer in place and keeps focusLayerIndex; otherwise the
            // new layer is appended on top and focused.
            layers.set(focusLayerIndex, ls);
        } else {
            layers.add(ls);
            focusLayerIndex = layers.size() - 1;
        }

        setUpdateAudio();
        setUpdate();
    }

    public void setFocusLayerIndex(int focusLayerIndex) {
        // An index at or past the end leaves the focus unchanged.
        if (focusLayerIndex < layers.size()) this.focusLayerIndex = focusLayerIndex;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean existsDecorFilter() {
        if (decorCfg == null) return false;
        return decorCfg.existsDecorFilter();
    }
}
