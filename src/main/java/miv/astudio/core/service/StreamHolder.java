/*
 * Keeps one encoder running for a stream key apart from any service. The encoder writes into a
 * StreamCheckAndCorrect, which feeds a StreamDistributor that passes data on to every child stream
 * attached through addStream. The distributor is given this holder's close as its callback, so it
 * can shut the holder down. Closing unregisters the holder from the TaskStreamsManager, then
 * closes the distributor and the encoder.
 */
package miv.astudio.core.service;

import miv.astudio.common.L;
import miv.astudio.core.encoders.EncoderI;
import miv.astudio.core.encoders.MimeTypes;
import miv.astudio.core.streams.Stream;
import miv.astudio.core.streams.StreamCheckAndCorrect;
import miv.astudio.core.streams.StreamDistributor;
import miv.astudio.core.streams.misc.ConfigEncodedDataStore;
import miv.astudio.core.streams.misc.StreamCfg;
import miv.astudio.core.task.TaskStreamsManager;

/**
 * Для обеспечения возможности получения серверами раздачи стрима в случае, если хоть один сервис требует постоянную передачу данных, независимо от запущенности сервиса,
 * вводится набор объектов StreamHolder, обеспечивающих вывод выходных данных кодека в StreamDistributor,
 * какие данные при наличии подключенных серверов уходят в эти серверы.
 */

public class StreamHolder {

    private static final String TAG = "StreamHolder";
    private final String key;
    private final TaskStreamsManager taskStreamsManager;
    private final StreamCheckAndCorrect streamCheckAndCorrect;
    private final StreamCfg streamCfg;
    private final String mimeType;
    private final StreamDistributor streamDistributor;
    private final EncoderI encoder;

    public StreamHolder(String key, StreamCfg streamCfg, TaskStreamsManager taskStreamsManager, Stream parent) {
        this.key = key;
        this.streamCfg = streamCfg;
        this.taskStreamsManager = taskStreamsManager;
        this.mimeType = streamCfg.getMimeType();
        // Audio streams pass 60000 as the distributor's first argument and all other types pass 0.
        this.streamDistributor = new StreamDistributor(MimeTypes.isAudio(mimeType) ? 60000 : 0,
                this::close, new ConfigEncodedDataStore(), parent);
        // Order matters: the distributor must exist before the checker that wraps it, and the
        // checker before the encoder that writes into it.
        this.streamCheckAndCorrect = new StreamCheckAndCorrect("sholder", streamDistributor);
        encoder = taskStreamsManager.createEncoder(streamCfg, streamCheckAndCorrect);
        L.i(TAG, "Create "+mimeType);
    }

    public StreamCfg getStreamCfg() {
        return streamCfg;
    }

    public void checkTimeout() {
        streamCheckAndCorrect.checkTimeout();
    }

    public String getKey() {
        return key;
    }

    /**
     * Returns whatever attachChild reports about the attach.
     */
    public boolean addStream(Stream stream) {
        return streamDistributor.attachChild(stream);
    }
    public EncoderI getEncoder() {
        return encoder;
    }

    public void getDebugInfo(StringBuffer sb) {
        sb.append(MimeTypes.getNameByType(mimeType)+", key: "+key+", streams: "+streamDistributor.getDistributorSize()+"\n");
    }

    /**
     * Synchronized so that a close from the distributor callback and an outside close do not run
     * at the same time. The holder leaves the manager before its distributor and encoder are
     * closed.
     */
    synchronized
    public void close(){
        L.i(TAG, "Close "+mimeType);
        taskStreamsManager.removeStreamHolder(this);
        streamDistributor.close();
        encoder.close();
    }

}
