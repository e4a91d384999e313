/*
 * Stand-in for srtdroid's com.github.thibaultbee.srtdroid.Srt (the Kotlin object, seen from Java
 * as Srt.INSTANCE). srtdroid is not served in a form that runs here; this class does the work by
 * calling Debian's libsrt (libsrt1.5-openssl) through JNA. Only the members the project calls.
 */
package com.github.thibaultbee.srtdroid;

public final class Srt {
    public static final Srt INSTANCE = new Srt();

    private Srt() {
    }

    public int startUp() {
        return LibSrt.INSTANCE.srt_startup();
    }

    /**
     * major<<16 | minor<<8 | patch of the loaded libsrt.
     */
    public int getVersion() {
        return LibSrt.INSTANCE.srt_getversion();
    }
}
