/*
 * Lets the service read link stats from either stream type through one call.
 */
package miv.astudio.services.srt;

import miv.astudio.common.SpannableSB;

public interface SRTGetStatI {
    void getStat(SpannableSB sb);
}
