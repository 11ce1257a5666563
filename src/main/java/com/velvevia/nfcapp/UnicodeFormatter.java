package com.velvevia.nfcapp;

public class UnicodeFormatter {
	/**
	 * Two lowercase hex digits of a byte, e.g. (byte)0xAB gives "ab".
	 */
	public static String byteToHex(byte b) {
		// trim drops the space that ConvertHexByteArrayToString puts after each byte.
		return NfcVHelper.ConvertHexByteArrayToString(new byte[]{b}).trim();
	}
}
