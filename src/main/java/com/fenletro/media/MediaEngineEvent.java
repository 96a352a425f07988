/*
 * A pack_data event record. MediaEngine reads its type, chl.id and data, and hands the whole
 * record to its callback.
 */
package com.fenletro.media;

import com.fenletro.mcore.pack_data;

public class MediaEngineEvent extends pack_data {
    static String __type_name = MediaEngineEvent.class.getSimpleName();
    static int __type_magic = -1856431863;
    public String type;
    public MediaEngineChannel chl;
    public int status;
    public String code;
    String data;
}
