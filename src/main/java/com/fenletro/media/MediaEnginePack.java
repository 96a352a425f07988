package com.fenletro.media;

import com.fenletro.mcore.pack_data;

/**
 * One block of media for a channel: a video frame or audio samples, described by type.
 */
public class MediaEnginePack extends pack_data {
    public int chl_id;
    public byte[] data;
    public MediaEnginePackType type;
}
