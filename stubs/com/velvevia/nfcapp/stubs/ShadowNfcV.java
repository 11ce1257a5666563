/*
 * Stand-in for the NFC-V (ISO 15693) tag of a fixture, a device that can't be had here: a
 * Robolectric shadow of android.nfc.tech.NfcV. Each tag, found through its id, keeps 2048 blocks
 * of 4 bytes and a password, and answers read single block (0x20), write single block (0x21),
 * both with a two-byte block number low byte first, and present password (0xB3). Answers start
 * with the flags byte 0; errors are {0x01, code}. A tag taken away throws IOException.
 */
package com.velvevia.nfcapp.stubs;

import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

@Implements(NfcV.class)
public class ShadowNfcV extends ShadowBasicTagTechnology {
	public static final int BLOCKS = 2048;

	private static final Map<String, Chip> chips = new HashMap<>();

	private static class Chip {
		byte[] memory = new byte[BLOCKS * 4];
		byte[] password = new byte[4];
		int lostAnswers;
	}

	@RealObject
	private NfcV realNfcV;

	/** Brings a tag with the given id and memory (copied from block 0 on) into the field. */
	public static Tag present(byte[] id, byte[] memory) {
		Chip chip = new Chip();
		System.arraycopy(memory, 0, chip.memory, 0, Math.min(memory.length, chip.memory.length));
		chips.put(key(id), chip);
		return Tag.createMockTag(id, new int[]{5 /* NFC_V */}, new Bundle[]{new Bundle()}, 0);
	}

	/** The tag's live memory, 4 bytes a block. */
	public static byte[] memory(byte[] id) {
		return chips.get(key(id)).memory;
	}

	public static void setPassword(byte[] id, byte[] password) {
		chips.get(key(id)).password = password.clone();
	}

	/** Takes the tag out of reach for the next count answers (Integer.MAX_VALUE: taken away). */
	public static void loseAnswers(byte[] id, int count) {
		chips.get(key(id)).lostAnswers = count;
	}

	@Implementation
	protected byte[] transceive(byte[] frame) throws IOException {
		Chip chip = chips.get(key(realNfcV.getTag().getId()));
		// Lost answers are counted before the connection check. Real NfcV checks the connection
		// first and throws IllegalStateException before reaching the tag.
		if (chip == null || chip.lostAnswers-- > 0) {
			throw new IOException("Tag was lost.");
		}
		if (!isConnected()) {
			throw new IllegalStateException("Call connect() first!");
		}
		int block = frame.length >= 4 ? (frame[2] & 0xFF) | (frame[3] & 0xFF) << 8 : -1;
		switch (frame[1] & 0xFF) {
		case 0x20:
			if (block < 0 || block >= BLOCKS) {
				return new byte[]{0x01, 0x10};
			}
			byte[] answer = new byte[5];
			System.arraycopy(chip.memory, block * 4, answer, 1, 4);
			return answer;
		case 0x21:
			if (block < 0 || block >= BLOCKS || frame.length < 8) {
				return new byte[]{0x01, 0x10};
			}
			System.arraycopy(frame, 4, chip.memory, block * 4, 4);
			return new byte[]{0x00};
		case 0xB3:
			for (int i = 0; i < 4; i++) {
				if (frame.length < 8 || frame[4 + i] != chip.password[i]) {
					return new byte[]{0x01, 0x0F};
				}
			}
			return new byte[]{0x00};
		default:
			return new byte[]{0x01, 0x01};
		}
	}

	private static String key(byte[] id) {
		StringBuilder sb = new StringBuilder();
		for (byte b : id) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
