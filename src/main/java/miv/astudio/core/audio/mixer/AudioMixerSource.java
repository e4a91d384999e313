/*
 * Wraps one audio input of the mixer, identified by its type. The constructor registers the object
 * with the microphone module or the matching source, which then push data into send. send
 * optionally scales the volume, forwards each item to any attached input distributor (or records
 * it in the config store), then either passes it straight to the output stream in single mode or
 * queues sample blocks for AudioMixerThread to take with getFirstData. getDataConfig reports the
 * format recorded in the config store.
 */
package miv.astudio.core.audio.mixer;

import java.util.HashMap;
import java.util.LinkedList;

import miv.astudio.base.Modules;
import miv.astudio.common.L;
import miv.astudio.core.audio.cfg.AudioLevelCfg;
import miv.astudio.core.audio.effects.raw.volctrl.AudioVolumeArrayMod;
import miv.astudio.core.streams.Stream;
import miv.astudio.core.streams.StreamDistributor;
import miv.astudio.core.streams.StreamEnd;
import miv.astudio.core.streams.data.Data;
import miv.astudio.core.streams.data.DataRawAudioConfig;
import miv.astudio.core.streams.data.DataShortArray;
import miv.astudio.core.streams.misc.ConfigDataStore;
import miv.astudio.modules.microphone.MicrophoneModule;
import miv.astudio.modules.sources.Sources;

public class AudioMixerSource extends StreamEnd{
	private static final String TAG = "AudioMixerSource";
	/**
	 * A level of 100 leaves samples unchanged; any other value is applied as a percentage in
	 * modLevel.
	 */
	private final AudioLevelCfg audioMicLevelCfg;
	private final String type;
	private final ConfigDataStore configDataStore = new ConfigDataStore();
	private StreamDistributor streamInDistributor;
	private Stream outStream;
	private final LinkedList<DataShortArray> buffer = new LinkedList<DataShortArray>();
	private AudioVolumeArrayMod audioVolumeArrayMod;
	private boolean singleSourceFlag;
	/**
	 * Registration happens here, before enableSingleMode is called, so any data sent by then is
	 * buffered because outStream is still null.
	 */
	public AudioMixerSource(String type, AudioLevelCfg audioMicLevelCfg,
			HashMap<String, AudioMixerSource> audioSourcesHash) {
		this.type = type;
		this.audioMicLevelCfg = audioMicLevelCfg;
		L.i(TAG, "Create "+type);
		if(type.equals(AudioMixer.MIC_TYPE))
			Modules.getModule(MicrophoneModule.class).attachAudioStream(this);
		else
			Modules.getModule(Sources.class).getSource(type).attachAudioStream(this);
	}
	
	public void enableSingleMode(Stream stream,boolean singleSourceFlag){
		synchronized (this) {
			// The queue is cleared only when switching from buffered to direct output, so blocks
			// left for the mixer thread are not kept around.
			if(outStream==null&&stream!=null){
				buffer.clear();
			}
			this.outStream = stream;
			this.singleSourceFlag = singleSourceFlag;
		}
	}
	
	/**
	 * Lets other streams tap this source's input; the first attach creates a distributor sharing
	 * configDataStore, later ones are added as children.
	 */
	public void attachSourceAudioStream(Stream stream){
		synchronized (this) {
			if(streamInDistributor==null||streamInDistributor.isClose()){
				streamInDistributor = new StreamDistributor(60000,() -> {
					synchronized (AudioMixerSource.this) {
						if(streamInDistributor!=null&&streamInDistributor.isClose()){
							streamInDistributor = null;
						}
					}
				},configDataStore,stream);
			}else
				streamInDistributor.attachChild(stream);
		}
	}
	@Override
	public void send(Data data) {
		// Scaling runs outside the lock and is skipped when this source is the only possible one.
		if(!singleSourceFlag)
			data = modLevel(data);
		synchronized (this) {
			// Without a distributor the store still sees each item, so getDataConfig keeps
			// working.
			if(streamInDistributor==null)
				configDataStore.process(data);
			else
				streamInDistributor.send(data);
			if(outStream!=null){
				outStream.send(data);
			}else{
				if(data instanceof DataShortArray){
					// At most four blocks are queued; when four are present the oldest is removed
					// and the incoming block is not added, leaving three.
					if(buffer.size()<4)
						buffer.add((DataShortArray) data);
					else{
						buffer.removeFirst();
						L.w(TAG, "buffer.removeFirst() "+type);
					}
				}
			}
		}
	}

	public DataRawAudioConfig getDataConfig() {
		// The mixer thread treats a null result as not yet configured and skips this source.
		return (DataRawAudioConfig) configDataStore.getOrigConfig(null);
	}

	public DataShortArray getFirstData() {
		synchronized (this) {
			if(buffer.isEmpty())
				return null;
			return buffer.removeFirst();
		}
	}

	public boolean isEmpty() {
		return buffer.isEmpty();
	}

	private Data modLevel(Data data) {
		// Example: level 50 gives factor 0.5f; the result goes into a new array so the caller's
		// block is not modified.
		if(audioMicLevelCfg.getLevel()!=100&&data instanceof DataShortArray){
			if(audioVolumeArrayMod==null)
				audioVolumeArrayMod = new AudioVolumeArrayMod();
			
			short[] origArray = ((DataShortArray) data).getShortData();
			short[] destArray = new short[origArray.length];
			audioVolumeArrayMod.process(origArray, destArray, origArray.length, ((float)audioMicLevelCfg.getLevel())/100f);
			return new DataShortArray(destArray, data.getTimeStampMus());
		}
		return data;
	}

	public String getType() {
		return type;
	}

	@Override
	public void close() {
		L.i(TAG, "Close "+type);
		synchronized (this) {
			if(streamInDistributor!=null){
				streamInDistributor.close();
				streamInDistributor = null;
			}
		}
		super.close();
	}




	
}
