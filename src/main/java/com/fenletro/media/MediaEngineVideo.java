package com.fenletro.media;

import com.fenletro.mcore.pack_data;

public class MediaEngineVideo extends pack_data {
    public int width;
    public int height;
    /**
     * Rotation index from 0 to 3, in quarter turns.
     */
    public int radians;
}
