package com.velvevia.nfcapp;

/**
 * Tag memory images for the tests, laid out as the decoders read them.
 */
final class TagImages {
	static final byte[] ID = {(byte) 0xE0, 0x04, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01};

	/**
	 * Address low byte first at 1 and 2, mode at 3, minutes low byte first at 44 to 47, serial
	 * from 60. The image is 30 blocks.
	 */
	static byte[] memory(int address, int mode, int minutes, String serial) {
		byte[] memory = new byte[120];
		memory[1] = (byte) address;
		memory[2] = (byte) (address >> 8);
		memory[3] = (byte) mode;
		for (int i = 0; i < 4; i++) {
			memory[44 + i] = (byte) (minutes >> (8 * i));
		}
		System.arraycopy(serial.getBytes(), 0, memory, 60, serial.length());
		return memory;
	}
}
