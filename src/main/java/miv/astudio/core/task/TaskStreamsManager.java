/*
 * Connects client streams to shared stream holders, keyed by service id and stream config id. When
 * a client asks for a service's streams, the manager looks up that service's stream configs and
 * resolves linked configs to the service that owns the source. It then attaches the client to an
 * existing holder or creates a new one. A service with two streams is served through one
 * audio/video unifier with audio placed first. A timer checks every holder for timeouts, and the
 * holder map is read and written under this object's monitor.
 */
package miv.astudio.core.task;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import miv.astudio.base.Modules;
import miv.astudio.common.Clazz;
import miv.astudio.common.L;
import miv.astudio.core.encoders.EncoderI;
import miv.astudio.core.encoders.MimeTypes;
import miv.astudio.core.encoders.audio.AudioEncoder;
import miv.astudio.core.encoders.audio.AudioEncoderCfg;
import miv.astudio.core.encoders.video.VideoEncoder;
import miv.astudio.core.encoders.video.VideoEncoderCfg;
import miv.astudio.core.scene.Scene;
import miv.astudio.core.service.ServiceCfg;
import miv.astudio.core.service.StreamHolder;
import miv.astudio.core.streams.Stream;
import miv.astudio.core.streams.StreamAVUnifier;
import miv.astudio.core.streams.StreamLinked;
import miv.astudio.core.streams.data.DataByteBufferError;
import miv.astudio.core.streams.misc.StreamCfg;
import miv.astudio.core.streams.misc.StreamLinkedCfg;
import miv.astudio.modules.config.Config;

public class TaskStreamsManager{
    static final private String TAG="TaskStreamsManager";

    private Scene scene;
    private final HashMap<String, StreamHolder> streamsHash=new HashMap<>();
    private final List<ServiceCfg> servicesList;
    private final Timer timer;

    public TaskStreamsManager(List<ServiceCfg> servicesList){
        this.servicesList=servicesList;
        timer=new Timer("TaskStreamsManager");
        check();
    }

    /**
     * Schedules a one-shot task 30 seconds out that schedules the next one before doing its work.
     * The check therefore repeats about every 30 seconds even if a timeout check throws. close
     * cancels the timer, which ends the chain.
     */
    private void check(){
        timer.schedule(new TimerTask(){

            @Override
            public void run(){
                try{
                    check();
                    synchronized (TaskStreamsManager.this) {
                        for (StreamHolder streamHolder : streamsHash.values()) {
                            streamHolder.checkTimeout();
                        }
                    }
                }catch(Exception e){
                    L.e(TAG,"check",e);
                }
            }

        }, 30000);
    }

    /**
     * Example: service 3 with stream config id 7 gives "3_7". Linked configs are keyed by their
     * source service, so clients of a linked stream share the source's holder.
     */
    private String buildKey(int serviceId, StreamCfg streamCfg){
        return serviceId+"_"+streamCfg.getId();
    }

    /**
     * A linked config is replaced by its source service id and source config, and the client
     * stream is wrapped in StreamLinked. Returns false only when the source config cannot be
     * found. If no holder exists for the key, or the existing one refuses the stream, a new holder
     * replaces the map entry.
     */
    private boolean addStream(int serviceId, StreamCfg streamCfg,Stream stream){
        if(streamCfg instanceof StreamLinkedCfg){
            serviceId=((StreamLinkedCfg)streamCfg).getServiceId();
            streamCfg = getSourceStreamLinkedCfg(streamCfg);
            if(streamCfg==null)
                return false;
            stream = new StreamLinked(stream);
        }

        String key=buildKey(serviceId, streamCfg);
        StreamHolder streamHolder=streamsHash.get(key);
        if( (streamHolder==null || !streamHolder.addStream(stream))){
            streamHolder = new StreamHolder(key, streamCfg, this, stream);
            streamsHash.put(key,streamHolder);
        }
        return true;
    }

    /**
     * Linear scan of the service list. Returns null when no service has this id.
     */
    private List<Clazz<StreamCfg>> getStreamsByService(int serviceId){
        for(ServiceCfg serviceCfg:servicesList){
            if(serviceCfg.getId()==serviceId){
                return serviceCfg.getStreams();
            }
        }
        return null;
    }

    /**
     * Returns the first video encoder config in the list, resolving linked entries to their source
     * first. Null entries, null configs and links that cannot be resolved are skipped. Returns
     * null if there is no match or the list is null.
     */
    public VideoEncoderCfg getVideoEncoderCfg(List<Clazz<StreamCfg>> streamsList){
        if(streamsList!=null){
            StreamCfg streamCfg;
            for(Clazz<StreamCfg> streamClazzCfg:streamsList){
                if(streamClazzCfg!=null && (streamCfg=streamClazzCfg.get())!=null){
                    if(streamCfg instanceof StreamLinkedCfg){
                        streamCfg = getSourceStreamLinkedCfg(streamCfg);
                    }
                    if(streamCfg instanceof VideoEncoderCfg){
                        return (VideoEncoderCfg)streamCfg;
                    }
                }
            }
        }
        return null;
    }

    /**
     * A linked AAC audio config pointing at service 0 resolves to the global audio encoder config.
     * Otherwise the source is the stream, in the service named by the link, whose config id equals
     * this config's id. The cast requires a StreamLinkedCfg.
     */
    public StreamCfg getSourceStreamLinkedCfg(StreamCfg streamCfg) {
        StreamLinkedCfg cfg=(StreamLinkedCfg)streamCfg;
        if(cfg.getMimeType().equals("audio/mp4a-latm") && cfg.getServiceId()==0){
            Config config = Modules.getModule(Config.class);
            return config.getRootCfg().getAudio().getAudioEncoderCfg();
        }else{
            List<Clazz<StreamCfg>> streamsList=getStreamsByService(cfg.getServiceId());
            if(streamsList!=null && streamsList.size()>0){
                for(Clazz<StreamCfg> streamClazzCfg:streamsList){
                    if(streamClazzCfg.get().getId()==streamCfg.getId())
                        return streamClazzCfg.get();
                }
            }
        }
        return null;
    }


    /**
     * Video encoders receive their config, the current scene and the stream. Audio encoders
     * receive only the scene and the stream. Any other config gives null.
     */
    public EncoderI createEncoder(StreamCfg streamCfg, Stream stream){
        if(streamCfg instanceof VideoEncoderCfg){
            return new VideoEncoder((VideoEncoderCfg)streamCfg, scene, stream);
        }else
        if(streamCfg instanceof AudioEncoderCfg){
            return new AudioEncoder(scene,stream);
        }
        return null;
    }

    /**
     * Fails for an unknown service, an empty stream list or more than two streams. A single stream
     * attaches directly. With two streams, a leading video config is swapped behind the audio one,
     * for example [video, audio] becomes [audio, video]. The swap is written into the service's
     * own list, so it persists. Both configs are then attached through one StreamAVUnifier.
     */
    private boolean createStreamsForService(int serviceId, Stream stream){
        synchronized (this) {
            List<Clazz<StreamCfg>> streamsList = getStreamsByService(serviceId);
            if (streamsList != null && streamsList.size() > 0) {
                if(streamsList.size()>2){
                    return false;
                }else if(streamsList.size()==1){
                    return addStream(serviceId, streamsList.get(0).get(), stream);
                }else if (MimeTypes.isVideo(streamsList.get(0).get().getMimeType())) { //a leading video stream is moved to second place
                    Clazz<StreamCfg> streamCfgStore = streamsList.get(0);
                    streamsList.set(0, streamsList.get(1));
                    streamsList.set(1, streamCfgStore);
                }
                StreamAVUnifier streamAVUnifier = new StreamAVUnifier(stream);
                for (Clazz<StreamCfg> streamCfgClazz : streamsList) {
                    if (!addStream(serviceId, streamCfgClazz.get(), streamAVUnifier)) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * On failure the client receives an error record and is closed.
     */
    public void getStreamsForService(int serviceId, Stream stream){
        if(!createStreamsForService(serviceId,stream)){
            stream.send(new DataByteBufferError("Stream not found"));
            stream.close();
        }
    }

    /**
     * Stores the scene for encoders created later and pushes it to the encoder of every existing
     * holder.
     */
    public void setScene(Scene scene) {
        synchronized (this) {
            this.scene = scene;
            for (StreamHolder streamHolder : streamsHash.values()) {
                streamHolder.getEncoder().setScene(scene);
            }
        }
    }

    /**
     * Removes the entry only if it still maps to this holder. If another holder has since taken
     * the key, that holder is put back.
     */
    public void removeStreamHolder(StreamHolder streamHolder) {
        synchronized (this) {
           StreamHolder sh=streamsHash.remove(streamHolder.getKey());
           if(sh!=null && sh!=streamHolder)
               streamsHash.put(streamHolder.getKey(), sh);
        }
    }

    public void getDebugInfo(StringBuffer sb) {
        synchronized (this) {
            for (StreamHolder streamHolder : streamsHash.values()) {
                streamHolder.getDebugInfo(sb);
            }
        }
    }

    /**
     * Restarts only audio encoders whose stream MIME type matches exactly.
     */
    public void restartEncoder(String mime) {
        synchronized(this){
            for (StreamHolder streamHolder : streamsHash.values()) {
                if(streamHolder.getStreamCfg().getMimeType().equals(mime) && streamHolder.getEncoder() instanceof AudioEncoder)
                    ((AudioEncoder)streamHolder.getEncoder()).restart();
            }
        }
    }

    /**
     * The holders are copied and the map is cleared under the lock. The holders are then closed
     * outside it, so their close code never runs while this monitor is held.
     */
    public void close() {
        timer.cancel();
        HashMap<String, StreamHolder> holders;
        synchronized (this) {
            holders = (HashMap<String, StreamHolder>) streamsHash.clone();
            streamsHash.clear();
        }
        for(StreamHolder streamHolder:holders.values()){
            streamHolder.close();
        }
    }
}
