/*
 * Holds a picture layer's settings: a synchronized list of content paths, the selected index into
 * it, and a sub-index within a selected folder. It also holds the slideshow interval, the pause
 * flag and the transition flag.
 */
package miv.astudio.sources.picture;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class PictureLayerCfg {
    private final List<String> content = Collections.synchronizedList(new LinkedList<>());
    private int pos;
    private int sub;
    private int interval;
    private boolean pause;
    /**
     * Stored inverted, so the default false means transitions are animated.
     */
    private boolean offAnim;

    public List<String> getContentList() {
        return content;
    }

    /**
     * Returns null instead of throwing when pos lies outside the list, which includes any pos on
     * an empty list.
     */
    public String getSelContent() {
        try {
            return content.get(pos);
        } catch(Exception e) {
            return null;
        }
    }

    public int getSelPos() {
        return pos;
    }
    
    /**
     * The sub-index resets to 0 only when the selection actually changes, so reselecting the same
     * item keeps the position inside its folder.
     */
    public void setSelPos(int pos) {
        if(pos != this.pos) {
            this.pos = pos;
            this.sub = 0;
        }
    }

    public int getSubSelPos() {
        return sub;
    }

    public void setSubSelPos(int sub) {
        this.sub = sub;
    }

    public int getSlideshowInterval() {
        return interval;
    }

    public void setSlideshowInterval(int interval) {
        this.interval = interval;
        if(interval == 0) {
            pause = false;
        }
    }

    public boolean isPause() {
        return pause;
    }

    public void switchPause() {
        pause = !pause;
    }

    public boolean isAnimatedTransitions() {
        return !offAnim;
    }

    public void setAnimatedTransitions(boolean on) {
        offAnim = !on;
    }
}
