/*
 * Maps integer resolution codes -1 to 13 onto constants, with frame sizes noted beside some of
 * them; unlike the other code enums here it keeps the default toString, so labels are the constant
 * names.
 */
package com.calmelio.beehd.defs;

public enum RvV2oipMediaVideoResolutionType {
   VideoResolutionUnknown   (-1),
   VideoResolutionSQCIF     (0),   /**< sub-QCIF (128x96)*/
   VideoResolutionQCIF      (1),   /**< QCIF  (176x144)*/
   VideoResolutionSIF       (2),   /**< SIF  (352x240)*/
   VideoResolutionCIF       (3),   /**< CIF  (352x288)*/
   VideoResolutionW288      (4),
   VideoResolutionW448p     (5),
   VideoResolutionVGA       (6),   /**< 640x480*/
   VideoResolution4SIF      (7),   /**< 704x480*/
   VideoResolutionW480p     (8),
   VideoResolution4CIF      (9),   /**< 704x576*/
   VideoResolutionW576p     (10),
   VideoResolutionXGA       (11),  /**< 1024x768*/
   VideoResolutionW720p     (12),  /**< 1280x720*/
   VideoResolutionW1080p    (13);  /**< 1920x1080*/

    private int value;

    RvV2oipMediaVideoResolutionType(int value) {
        this.value = value;
    }

    public int get() {return value;}

    /**
     * Scans values() in order; set(6) returns VideoResolutionVGA, and any code outside -1 to 13
     * returns null rather than VideoResolutionUnknown.
     */
    public static RvV2oipMediaVideoResolutionType set(int value) {
        for(RvV2oipMediaVideoResolutionType rvType : RvV2oipMediaVideoResolutionType.values()) {
            if (rvType.get() == value)
                return rvType;
        }
        return null;
    }
}
