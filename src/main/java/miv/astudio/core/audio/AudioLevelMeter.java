/*
 * Turns a stream of 16-bit PCM chunks into peak levels for listeners. A config item records the
 * channel count, and each later sample chunk is scanned for its loudest values, normalized against
 * 32767 and pushed to every registered ChangeLevel. Listeners are added, removed and cleared under
 * the lock on a single set.
 */
package miv.astudio.core.audio;

import java.util.HashSet;

import miv.astudio.core.streams.StreamEnd;
import miv.astudio.core.streams.data.Data;
import miv.astudio.core.streams.data.DataRawAudioConfig;
import miv.astudio.core.streams.data.DataShortArray;

public class AudioLevelMeter extends StreamEnd {
    private static final String TAG = "AudioLevelMeter";

    private final HashSet<ChangeLevel> recipSet = new HashSet<>();
    /**
     * Stays 0 until a DataRawAudioConfig arrives, and with any value other than 1 the two levels
     * are reported as separate channels.
     */
    private int channelCount;

    @Override
    public void send(Data data) {
        if (data instanceof DataShortArray) {
            short[] byt = ((DataShortArray) data).getShortData();

            final int count = byt.length - 1;
            int lvl0 = 0;
            int lvl1 = 0;
            // Steps 16 shorts at a time and reads the pair at i and i+1, so for stereo only one
            // frame in eight is sampled; e.g. a 3528-short chunk yields 221 pairs.
            for (int i = 0; i < count; i += 8 * 2) {
                int val = Math.abs((int) byt[i + 0]);
                if (lvl0 < val) {
                    lvl0 = val;
                }

                val = Math.abs((int) byt[i + 1]);
                if (lvl1 < val) {
                    lvl1 = val;
                }
            }
            double level0 = lvl0 / 32767.0;
            double level1 = lvl1 / 32767.0;

            // In mono both slots hold samples of the same channel, so their maximum becomes the
            // level and level1 is reported as 0.
            if (channelCount == 1) {
                if (level0 < level1) level0 = level1;
                level1 = 0;
            }
            // Listeners run under the set's lock, over a copy of it, so a listener may add or
            // remove listeners from inside newLevel.
            synchronized (recipSet) {
                for (ChangeLevel recip : recipSet.toArray(new ChangeLevel[0])) {
                    recip.newLevel(level0, level1, channelCount);
                }
            }
        } else if (data instanceof DataRawAudioConfig) {
            channelCount = ((DataRawAudioConfig) data).getChannelCount();
        }
    }

    public void addListener(ChangeLevel recip) {
        synchronized (recipSet) {
            recipSet.add(recip);
        }
    }

    public void removeListener(ChangeLevel recip) {
        synchronized (recipSet) {
            recipSet.remove(recip);
        }
    }

    @Override
    public void close() {
        synchronized (recipSet) {
            recipSet.clear();
        }
        super.close();
    }

    public interface ChangeLevel {
        void newLevel(double level0, double level1, int channelCount);
    }
}
