/*
 * A pack_data canvas record holding a format type string plus width and height.
 */
package com.fenletro.media;

import com.fenletro.mcore.pack_data;

public class MediaEngineCanvas extends pack_data {
	static String __type_name = MediaEngineCanvas.class.getSimpleName();
	static int __type_magic = 1377072589;
	String type;
	int width;
	int height;

	MediaEngineCanvas() {}
}
