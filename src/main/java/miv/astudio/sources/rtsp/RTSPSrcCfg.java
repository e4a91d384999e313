/*
 * Empty config type; RTSPSrcImpl casts each layer's source config to it.
 */
package miv.astudio.sources.rtsp;

public class RTSPSrcCfg {
}
