/*
 * Holds one scene of a sequence: fade and scene times, a shutter value, and red, green, blue and
 * white levels. It converts the scene to and from a fixed 25-byte record, with each time stored
 * low byte first in two bytes and each level in one byte.
 */
package com.velvevia.nfcapp;

public class scene {
	byte enable;
	int fadeTime;
	int sceneTime;
	int DMXSHUTTER;
	int R;
	int G;
	int B;
	int W;
	
	public scene() {
		enable = 0x00;
		fadeTime = 0;
		sceneTime= 0;
		DMXSHUTTER = 255;
		R = 0;
		G = 0;
		B = 0;
		W = 0;
	}
	public scene(int _fadetime,int _scenetime, int _R,int _G, int _B, int _W) {
		enable = 0x00;
		fadeTime = _fadetime;
		sceneTime= _scenetime;
		DMXSHUTTER = 255;
		R = _R;
		G = _G;
		B = _B;
		W = _W;
	}
public scene (int _fadetime,int _scenetime) {
	enable = 0x00;
	fadeTime = _fadetime;
	sceneTime= _scenetime;
	DMXSHUTTER = 255;
	R = 0;
	G = 0;
	B = 0;
	W = 0;
	}
	
	/**
	 * Reads the layout written by toByteArray, and data must hold at least 11 bytes. For example,
	 * bytes 1 and 2 of 0x2C and 0x01 give a fade time of 0x012C = 300. Byte 6 and bytes 11 to 24
	 * are ignored.
	 */
	public scene(byte[] data) {
		enable = (byte) (data[0] & 0xFF);
		fadeTime = ((data[2] & 0xFF) << 8) + (data[1] & 0xFF);
		sceneTime = ((data[4] & 0xFF) << 8) + (data[3] & 0xFF);
		DMXSHUTTER = data[5] & 0xFF;
		R = data[7] & 0xFF;
		G = data[8] & 0xFF;
		B = data[9] & 0xFF;
		W = data[10] & 0xFF;
	}
	
	@Override
	public String toString() {
		
		return Integer.toString(R) + " " + Integer.toString(G) + " " +Integer.toString(B) + " " +Integer.toString(W) + " " +Integer.toString(sceneTime) + " " +Integer.toString(fadeTime);
	}
	
	public byte[] toByteArray() {
		
		// Values are cast to byte, so levels keep only their low 8 bits and times their low 16
		// bits.
		byte toReturn[] = new byte[25];
		toReturn[0] = enable; //Enable
		toReturn[2] = (byte) (fadeTime >> 8); //Highbyte fade time
		toReturn[1] = (byte) (fadeTime & 0xFF); //Lowbyte fade time
		toReturn[4] = (byte) (sceneTime >> 8); //Highbyte scene time
		toReturn[3] = (byte) (sceneTime & 0xFF); //Lowbyte scene time
		toReturn[5] = (byte) DMXSHUTTER; //Shutter
		toReturn[6] = (byte) 0xFF;
		toReturn[7] = (byte) R; //R
		toReturn[8] = (byte) G; //G
		toReturn[9] = (byte) B;//B
		toReturn[10] = (byte) W; //White
		for (int i=0;i<14;i++)
			toReturn[i+11] = 0x00;
		return toReturn;
		
	}
}
