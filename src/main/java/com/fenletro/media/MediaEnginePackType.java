package com.fenletro.media;

import com.fenletro.mcore.pack_data;

/**
 * major is "video" or "audio" and sub the format, such as "yuv/420p" or "pcm"; video or audio
 * holds the details of the major type.
 */
public class MediaEnginePackType extends pack_data {
    public String major;
    public String sub;
    public MediaEngineVideo video;
    public MediaEngineAudio audio;
}
