/*
 * Keeps one AudioMixerSource per audio input (the microphone plus each layer type that supports
 * audio) in step with the scene configuration, and routes their data to an output
 * StreamDistributor. attachAudioStream creates or extends that distributor, announces the raw
 * audio format and mute state, then runs update. audioSettingsUpdate re-runs update only when the
 * scene's audio tick changes. update adds and closes sources, switches mute on the output, and
 * picks between direct single-source output and an AudioMixerThread that mixes several sources.
 * The source map is changed only while holding this object's lock, which the mixer thread also
 * takes while reading it.
 */
package miv.astudio.core.audio.mixer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import miv.astudio.base.Modules;
import miv.astudio.core.audio.cfg.AudioCfg;
import miv.astudio.core.audio.cfg.AudioLevelCfg;
import miv.astudio.core.scene.cfg.LayerCfg;
import miv.astudio.core.scene.cfg.SceneCfg;
import miv.astudio.core.streams.Stream;
import miv.astudio.core.streams.StreamDistributor;
import miv.astudio.core.streams.StreamTimestampFilter;
import miv.astudio.core.streams.data.DataMute;
import miv.astudio.core.streams.data.DataRawAudioConfig;
import miv.astudio.core.streams.misc.ConfigDataStore;
import miv.astudio.modules.config.Config;
import miv.astudio.modules.sources.Sources;

public class AudioMixer {
	public static final String MIC_TYPE = "microphone";
	
	private final SceneCfg sceneCfg;
	
	private final HashSet<String> sourcesTypeAudioSupportSet;
	
	private StreamTimestampFilter streamTimestampFilter;
	private StreamDistributor streamDistributor = null;
	
	private AudioMixerThread audioMixerThread;

	private Stream microphoneStream;

	/**
	 * Starts at -1 so the first audioSettingsUpdate runs update unless the scene tick is itself
	 * -1.
	 */
	private long lastUpdateAudioTick = -1;

	/**
	 * Starts true to match the empty map; update flips it and sends DataMute only when an output
	 * distributor exists, so a pending change is retried on the next update.
	 */
	private boolean muteFlag = true;

	/**
	 * Keyed by source type and passed by reference to AudioMixerThread, which reads it under this
	 * object's lock.
	 */
	private final HashMap<String, AudioMixerSource> audioSourcesHash = new HashMap<String,AudioMixerSource>();
	
	public AudioMixer(SceneCfg sceneCfg){
		this.sceneCfg = sceneCfg;
		sourcesTypeAudioSupportSet = Modules.getModule(Sources.class).getSourcesTypeWithAudioSupport();
	}
	

	public void audioSettingsUpdate(){
		// The tick comparison happens before taking the lock; only the rebuild itself is
		// serialized.
		if(lastUpdateAudioTick != sceneCfg.getUpdateAudioTick()){
			lastUpdateAudioTick = sceneCfg.getUpdateAudioTick();
			synchronized (this) {
				update();
			}
		}
	}
	
	/**
	 * Callers must hold this object's lock, since the map and the mixer thread are shared with the
	 * mixer thread.
	 */
	private void update(){
		boolean updateFlag = false;
		// Stays true only when no layer has an audio-capable type, even a disabled one;
		// single-mode sources then skip their level scaling in AudioMixerSource.send.
		boolean singleSourceFlag = true;
		
		// without an output stream every existing source is dropped
		Set<String> deprecatedAudioSourcesHash = new HashSet<String>(audioSourcesHash.keySet());
		if(streamDistributor!=null){
			AudioLevelCfg audioMicLevelCfg = sceneCfg.getMicrophoneLevelCfg();
			if(!audioMicLevelCfg.isDisable()){
				deprecatedAudioSourcesHash.remove(MIC_TYPE);
				if(!audioSourcesHash.containsKey(MIC_TYPE)){
					updateFlag = true;
					audioSourcesHash.put(MIC_TYPE, new AudioMixerSource(MIC_TYPE,audioMicLevelCfg, audioSourcesHash));
				}
			}
			
			for(LayerCfg layerCfg : sceneCfg.getLayers()){
				String type = layerCfg.getType();
				// Layers sharing a type map to one key, so the first enabled layer of that type
				// supplies the level config and later ones add nothing.
				if(sourcesTypeAudioSupportSet.contains(type)){
					singleSourceFlag = false;
					AudioLevelCfg audioMicLevelCfg2 = layerCfg.getAudiolevelCfg();
					if(!audioMicLevelCfg2.isDisable()){
						deprecatedAudioSourcesHash.remove(type);
						if(!audioSourcesHash.containsKey(type)){
							updateFlag = true;
							audioSourcesHash.put(type, new AudioMixerSource(type,audioMicLevelCfg2, audioSourcesHash));
						}
					}
				}
			}
		}
		
		if(!deprecatedAudioSourcesHash.isEmpty()){
			updateFlag = true;
			for(String type : deprecatedAudioSourcesHash){
				AudioMixerSource remove = audioSourcesHash.remove(type);
				if(remove != null)
					remove.close();
			}
		}
		
		
		// Example: the map goes from empty to one source, so true != false; the flag becomes false
		// and DataMute(false) unmutes the output.
		if(muteFlag != audioSourcesHash.isEmpty()){
			StreamDistributor streamDistributorMute = streamDistributor;
			if(streamDistributorMute!=null){
				muteFlag = !muteFlag;
				streamDistributorMute.send(new DataMute(muteFlag));
			}
		}
		
		// Routing is rebuilt only when sources were added or removed.
		if(updateFlag){
			// With zero or one source nothing needs mixing: the thread stops and any remaining
			// source writes straight to the timestamp filter.
			if(audioSourcesHash.size()<=1 ){
				if(audioMixerThread!=null){
					audioMixerThread.close();
					audioMixerThread=null;
				}
				for(AudioMixerSource audioMixerSource : audioSourcesHash.values()){
					audioMixerSource.enableSingleMode(streamTimestampFilter, singleSourceFlag);
				}
			}else{
				if(audioMixerThread==null){
					audioMixerThread = new AudioMixerThread(this,audioSourcesHash,streamTimestampFilter);
				}
				for(AudioMixerSource audioMixerSource : audioSourcesHash.values()){
					// Clearing each source's direct output makes it buffer blocks for the mixer
					// thread instead.
					audioMixerSource.enableSingleMode(null, false);
				}
			}
		}
		
	}
	
	public AudioMixerSource getAudioMixerSource(String type){
		synchronized (this) {
			return audioSourcesHash.get(type);
		}
	}
	
	
	public void attachAudioStream(Stream stream){
		synchronized (this) {
			if(streamDistributor==null||streamDistributor.isClose()){
				// The callback, invoked by the distributor, clears the field once it reports
				// closed and re-runs update, which then drops every source because no output
				// remains.
				streamDistributor = new StreamDistributor(60000,() -> {
					synchronized (AudioMixer.this) {
						if(streamDistributor!=null&&streamDistributor.isClose()){
							streamDistributor = null;
						}
						update();
					}
				},new ConfigDataStore(),stream);
				// Single-mode sources and the mixer thread both write into this filter, which
				// feeds the distributor.
				streamTimestampFilter = new StreamTimestampFilter(streamDistributor);
				AudioCfg audioCfg = Modules.getModule(Config.class).getRootCfg().getAudio();
				// Announces the output format taken from the root audio configuration.
				streamDistributor.send(new DataRawAudioConfig(audioCfg.getChannelCount(), audioCfg.getSampleRate(), 0));
			}else
				streamDistributor.attachChild(stream);
			// Resent on every attach so a newly added child also receives the current mute state.
			streamDistributor.send(new DataMute(muteFlag));
			update();
		}
	}
	


	public void close(){
		synchronized (this) {
			if(streamDistributor!=null){
				streamDistributor.close();
				streamDistributor=null;
			}
			if(microphoneStream!=null){
				microphoneStream.close();
				microphoneStream=null;
			}
		}
		
	}

}
