package com.velvevia.nfcapp;

/**
 * Holds the memory dump of the last tag read on page 0, for Page1Fragment to decode.
 */
public class MainActivity {
	/**
	 * Static, so it outlives a recreated activity. It is null until a read stores a dump.
	 */
	public static byte[] TagMemorydata;
}
