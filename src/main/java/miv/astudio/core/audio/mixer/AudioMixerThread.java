/*
 * Background thread that mixes blocks from several AudioMixerSource objects into one output stream
 * at a fixed pace. Each pass locks the AudioMixer, checks whether the sources have data, follows
 * format changes, and takes one block from each source that has one. It then sends any new format,
 * sends the summed block stamped with its own clock, advances that clock by 40 ms (10 ms while
 * waiting for data) and sleeps until then. close interrupts the loop.
 */
package miv.astudio.core.audio.mixer;

import java.util.HashMap;

import android.os.Process;

import miv.astudio.common.L;
import miv.astudio.common.thread.ThreadEx;
import miv.astudio.core.audio.AudioTools;
import miv.astudio.core.streams.Stream;
import miv.astudio.core.streams.data.DataRawAudioConfig;
import miv.astudio.core.streams.data.DataShortArray;

public class AudioMixerThread extends Thread implements Runnable {
	private static final String TAG = "AudioMixerThread";

	private final Stream outStream;
	
	private final HashMap<String, AudioMixerSource> audioSourcesHash;

	private final AudioMixer audioMixer;
	public AudioMixerThread(AudioMixer audioMixer, HashMap<String, AudioMixerSource> audioSourcesHash, Stream streamInt) {
		super();
		this.audioMixer = audioMixer;
		this.audioSourcesHash = audioSourcesHash;
		this.outStream = streamInt;
		// Construction hands the thread to ThreadEx.start, so callers do not start it themselves.
		ThreadEx.start(TAG, this);
	}

	/**
	 * Sums samples index by index, clamped to the short range, over the shortest input; for
	 * example 30000 + 10000 = 40000 becomes 32767. With one input its array is sent as is; with
	 * none the passed preallocated array, never written to, goes out as silence.
	 */
	private DataShortArray createData(short[][] audioData ,int cnt,long ms,short[] audioOut) {
		if(cnt==2){
			int len = audioData[0].length;
			if(len>audioData[1].length)
				len = audioData[1].length;
			
			audioOut = new short[len];
			for(int i = 0; i<len;i++){
				int a= (int) audioData[0][i] + (int) audioData[1][i];
				if(a>Short.MAX_VALUE)
					a =  Short.MAX_VALUE;
				else if(a < Short.MIN_VALUE)
					a = Short.MIN_VALUE;
				audioOut[i] = (short)a;
			}
		}else if(cnt==1){
			audioOut = audioData[0];
		}else if(cnt!=0){
			int len = Integer.MAX_VALUE;
			for(int i = 0; i<cnt; i++){
				if(len > audioData[i].length)
					len = audioData[i].length;
			}
			audioOut = new short[len];
			for(int i = 0; i<len;i++){
				int a= 0;
				for(int k = 0 ; k<cnt; k++){
					a+=audioData[k][i];
				}
				if(a>Short.MAX_VALUE)
					a =  (int) Short.MAX_VALUE;
				else if(a < Short.MIN_VALUE)
					a = (int) Short.MIN_VALUE;
				audioOut[i] = (short)a;
			}
		}
		DataShortArray outData = new DataShortArray(audioOut,ms);
		return outData;
	}

	@Override
	public void run() {
		try {
			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
			
			DataRawAudioConfig oldConfig = null;
			
			
			long msTime = System.nanoTime();
			long waitTime;
			short[][] audioDataIn = null;
			DataRawAudioConfig dataConfig = null;
			short[] audioDataOut = null;
			int mute = 0;
			boolean configChange = false;
			
			while(!isInterrupted()){
				
				
				int cnt=0;
				
				synchronized (audioMixer) {
					// Input slots are reallocated whenever the number of sources changes.
					if(audioDataIn==null||audioDataIn.length!=audioSourcesHash.size())
						audioDataIn = new short[audioSourcesHash.size()][];
					
					// counts consecutive passes in which a source had no buffered data
					for(AudioMixerSource audioMixerSource : audioSourcesHash.values() ){
						if(audioMixerSource.isEmpty()){
							mute++;
							break;
						}
						mute = 0;
					}
					
					// Proceeds when every source had a block, or once mute has climbed past 2,
					// using only the sources that have data.
					if(mute==0||mute>2){
						for(AudioMixerSource audioMixerSource : audioSourcesHash.values() ){
							DataRawAudioConfig dataConfigNew = audioMixerSource.getDataConfig();
							if(dataConfigNew!=null){
								// A format change resets cnt, so blocks collected earlier in this
								// pass are overwritten by later sources.
								if(!dataConfigNew.equals(dataConfig)){
									dataConfig=dataConfigNew;
									
									int newSizeOut = AudioTools.getBufferSizeInBytes(dataConfig.getSampleRate(), dataConfig.getChannelCount());
									// Halved to turn the byte size into a count of 16-bit samples.
									newSizeOut=newSizeOut>>1;
									if(audioDataOut==null||audioDataOut.length!=newSizeOut)
										audioDataOut = new short[newSizeOut];
									configChange = true;
									cnt=0;
								}
								DataShortArray dataAudio = audioMixerSource.getFirstData();
								if(dataAudio!=null){
									audioDataIn[cnt] = dataAudio.getShortData();
									cnt++;
								}
							}
						}
					}
				}
				if(configChange){
					// A format is sent only when it differs from the last one sent.
					if(!dataConfig.equals(oldConfig)){
						outStream.send(dataConfig);
						oldConfig=dataConfig;
					}
					configChange=false;
				}
				
				
				// Nothing is output until some source has reported a format, which allocates
				// audioDataOut.
				if(audioDataOut!=null&&(mute==0||mute>2)){
					// msTime is in nanoseconds; dividing by 1000 gives the microsecond timestamp.
					outStream.send(createData(audioDataIn, cnt, msTime/1000, audioDataOut));
				}
				
				
				// While a source is short of data, passes run every 10 ms to retry sooner;
				// otherwise every 40 ms.
				if(mute>0) 
					msTime+=10000000L;
				else  
					msTime+=40000000L;
				
				
				// Converted to milliseconds, minus 1 so the thread wakes slightly early.
				waitTime = (msTime-System.nanoTime())/1000000-1;
				if(waitTime>0)
					Thread.sleep(waitTime);
				else if(40l<-waitTime){
					L.w(TAG, "wait "+waitTime);
					msTime = System.nanoTime();
				}
				
			}
			
		} catch (Exception e) {
			// An interrupt from close is the normal way to stop, so it is not logged.
			if (!(e instanceof InterruptedException))
				L.e(TAG, "run", e);
		}
	}

	public void close() {
		this.interrupt();
	}


}
