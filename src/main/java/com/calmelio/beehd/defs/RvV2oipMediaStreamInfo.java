/*
 * Holds one media stream's type, direction, codec, resolution and numeric statistics in public
 * fields.
 */
package com.calmelio.beehd.defs;

public class RvV2oipMediaStreamInfo {
    public RvV2oipMediaType meMediaType;
    public RvV2oipMediaDirection meDirection;
    public RvV2oipMediaCodecType meCodecType;
    public RvV2oipMediaVideoResolutionType mresolution;
    public int mframeWidth;
    public int mframeHeight;
    public int mframeRate;
    public int mbandwidth;
    public int mtotalPacketLoss;
    public int mperiodicPacketLossPercent;
    public int mjitter;

    /**
     * Package-private; converts the first four codes through each enum's set, so an unlisted code
     * such as codec 20 leaves that field null rather than an unknown constant, while the seven
     * remaining ints are copied unchanged with no range check.
     */
    void setRvV2oipMediaStreamInfo(int mediaType, int direction, int codecType, int resolution, int frameWidth, int frameHeight, int frameRate, int bandwidth, int packetLoss, int lossPercent, int jitter)
    {
      meMediaType = RvV2oipMediaType.set(mediaType);
      meDirection = RvV2oipMediaDirection.set(direction);
      meCodecType = RvV2oipMediaCodecType.set(codecType);
      mresolution = RvV2oipMediaVideoResolutionType.set(resolution);
      mframeWidth = frameWidth;
      mframeHeight = frameHeight;
      mframeRate = frameRate;
      mbandwidth = bandwidth;
      mtotalPacketLoss = packetLoss;
      mperiodicPacketLossPercent = lossPercent;
      mjitter = jitter;
    }
}
