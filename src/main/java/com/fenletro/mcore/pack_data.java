package com.fenletro.mcore;

/**
 * Base of the data types that pass between the Java side and the media engine.
 */
public class pack_data {
}
