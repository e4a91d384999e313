package miv.astudio.core.streams.misc;

import miv.astudio.common.Utils;

/**
 * Base of the stream configs a service keeps (own encoder or link to another service's stream).
 * The id is 0 until ServiceCfg.addStream assigns one; a link carries the id of its source stream.
 */
public class StreamCfg {
    private String mimeType;
    private int id = 0;

    public StreamCfg(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void set(StreamCfg o) {
        this.mimeType = o.getMimeType();
        this.id = o.getId();
    }

    /**
     * Overloads rather than overrides Object.equals, as the subclasses do.
     */
    public boolean equals(StreamCfg o) {
        return id == o.getId() && Utils.equals(mimeType, o.getMimeType());
    }
}
