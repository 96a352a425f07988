/*
 * Audio details of a pack; sample_rates holds the samples per second, such as 8000.
 */
package com.fenletro.media;

import com.fenletro.mcore.pack_data;

public class MediaEngineAudio extends pack_data {
    public int sample_rates;
}
