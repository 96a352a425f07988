/*
 * Tells which channel an event concerns, by the id that channel creation returned.
 */
package com.fenletro.media;

import com.fenletro.mcore.pack_data;

public class MediaEngineChannel extends pack_data {
    public int id;
}
