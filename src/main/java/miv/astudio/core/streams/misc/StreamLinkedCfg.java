/*
 * Stream configuration that refers to a stream owned by another service, identified by that
 * service's id.
 */
package miv.astudio.core.streams.misc;

public class StreamLinkedCfg  extends StreamCfg{

    final private int serviceId;

    public StreamLinkedCfg(int serviceId, String mimeType){
        super(mimeType);
        this.serviceId=serviceId;
    }

    public int getServiceId(){return serviceId;}
}
