/*
 * Serializes a list of scenes as consecutive 25-byte records ending with one empty record, and
 * rebuilds the list from such bytes.
 */
package com.velvevia.nfcapp;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class sequnce {
	public List<scene> scenes = new ArrayList<scene>();
	public byte repeat;
	public byte lastScene;
	public byte[] globalFadeTime;
	public byte[] globalWaitTime;
	public sequnce() {
		repeat = 0;
		lastScene = 0;
		globalFadeTime = new byte[] {0x00,0x00};
		globalWaitTime = new byte[] {0x00,0x00};
	}
	public sequnce(byte[] data) {
		// The record count is data.length / 25, minus one end record when fewer than 24 fit. For
		// example, 125 bytes give 5, so 4 scenes are read, while 600 bytes give 24 and all 24 are
		// read.
		int nrOfscenes = data.length / 25;
		if (nrOfscenes < 24)
			nrOfscenes --;
		Log.i("SGMDEBUG", "Nr of scenes" + Integer.toString(nrOfscenes));
		for (int i = 0; i<nrOfscenes;i++) {
			byte[] tmpScene = new byte[25];
			System.arraycopy(data, i*25, tmpScene, 0, 25);
			scenes.add(new scene(tmpScene));
		}
	}
	public byte[] toByteArray() {
		// One extra record at the end holds an empty scene, so 3 scenes give 100 bytes.
		byte toReturn[] = new byte[scenes.size()*25 + 25];
		int i;
		for (i =0 ;i<scenes.size();i++) {
			byte temp[] = scenes.get(i).toByteArray();
			System.arraycopy(temp, 0, toReturn, i*25, temp.length);
		}
		System.arraycopy(new scene().toByteArray(), 0, toReturn, i*25, 25);
		return toReturn;
	}
}
