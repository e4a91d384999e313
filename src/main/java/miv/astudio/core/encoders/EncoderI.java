/*
 * Contract for encoders: a Scene can be handed to them and they can be closed.
 */
package miv.astudio.core.encoders;

import miv.astudio.core.scene.Scene;

public interface EncoderI {
    void setScene(Scene scene);
    void close();
}
