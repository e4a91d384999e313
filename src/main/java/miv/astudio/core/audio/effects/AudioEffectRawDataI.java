/*
 * In-process effect contract: transform a data block, re-read settings, release resources.
 */
package miv.astudio.core.audio.effects;

import miv.astudio.core.streams.data.Data;

public interface AudioEffectRawDataI {
  Data process(Data data);

  void updateParams();

  void close();
}
