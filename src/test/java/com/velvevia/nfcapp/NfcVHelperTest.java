/*
 * Tests NfcVHelper against the ShadowNfcV fake. It covers reads that go to the tag each time,
 * decoders that work on one memory dump, block reads and writes with retries after lost answers,
 * password checks and hex conversions. It also round-trips a sequnce through its byte form and
 * checks that NfcvEvent notifies its listeners.
 */
package com.velvevia.nfcapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.nfc.tech.NfcV;

import com.velvevia.nfcapp.stubs.ShadowNfcV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NfcVHelperTest {

	private static NfcV tag(byte[] memory) {
		return NfcV.get(ShadowNfcV.present(TagImages.ID, memory));
	}

	/**
	 * Puts 4 in byte 8 and the text "Front left" in bytes 10 to 19, where both label readers
	 * expect it.
	 */
	private static byte[] labelled(byte[] memory) {
		memory[8] = 4;
		System.arraycopy("Front left".getBytes(), 0, memory, 10, 10);
		return memory;
	}

	@Test
	public void tagReadsGiveTheFieldsOfTheTag() {
		NfcV tag = tag(labelled(TagImages.memory(300, 4, 3600, "02-0000-12345678")));

		// The serial's leading "02" selects the product, here "P-5".
		assertEquals("P-5", NfcVHelper.getProductName(tag));
		assertEquals(300, NfcVHelper.getDMXaddress(tag));
		assertEquals(3600, NfcVHelper.getRunningHours(tag));
		assertEquals(4, NfcVHelper.getOperationMode(tag));
		assertEquals("Front left", NfcVHelper.getLabel(tag).trim());
		assertEquals("02-0000-12345678", NfcVHelper.getSerialNumber(tag));
	}

	@Test
	public void decodersReadTheFieldsFromTheMemoryDump() {
		byte[] dump = NfcVHelper.ReadAllMemory(tag(labelled(TagImages.memory(300, 4, 3659, "02-0000-12345678"))));

		assertEquals(121, dump.length);
		assertEquals("SGM P-5", NfcVHelper.getProductNameNew(dump));
		assertEquals(300, NfcVHelper.getDMXaddressNew(dump));
		// 3659 minutes gives 60 hours, as 3659 / 60 = 60.98 is cut down.
		assertEquals(60, NfcVHelper.getRunningHoursNew(dump));
		assertEquals(4, NfcVHelper.getOperationModeNew(dump));
		assertEquals("4 Channel RGBW", NfcVHelper.getMode(dump));
		assertEquals("Front left", NfcVHelper.getLabelNew(dump));
		assertEquals("02-0000-12345678", NfcVHelper.getSerialNumberNew(dump));
	}

	@Test
	public void fixtureTypeCodesGiveProductNamesAndTheirModeTables() {
		// Serial code "27" gives fixture type 1, and an unlisted code such as "99" gives the name
		// "Unknown".
		assertEquals(1, NfcVHelper.getFixtureType(TagImages.memory(0, 0, 0, "27")));
		assertEquals("SGM P-5 White", NfcVHelper.getProductNameNew(TagImages.memory(0, 0, 0, "28")));
		assertEquals("Unknown", NfcVHelper.getProductNameNew(TagImages.memory(0, 0, 0, "99")));
		assertEquals("8ch XC-5 emulation", NfcVHelper.getMode(TagImages.memory(0, 2, 0, "30")));
		assertEquals("Extended 30ch", NfcVHelper.getMode(TagImages.memory(0, 1, 0, "19")));
		assertEquals("Standard 31ch", NfcVHelper.getMode(TagImages.memory(0, 0, 0, "59")));
		assertEquals("53ch Extended RGBA", NfcVHelper.getMode(TagImages.memory(0, 8, 0, "08")));
		// a product without a table, and a mode outside its table, give the raw number
		assertEquals("5", NfcVHelper.getMode(TagImages.memory(0, 5, 0, "09")));
		assertEquals("200", NfcVHelper.getMode(TagImages.memory(0, 200, 0, "02")));
	}

	@Test
	public void readMultipleBlocks1RetriesTwentyLostAnswersAndGivesFFAfterMore() {
		NfcV tag = tag(TagImages.memory(300, 4, 0, "02"));

		ShadowNfcV.loseAnswers(TagImages.ID, 20);
		// Twenty lost answers are still retried to the full 9 bytes. Block 0 is 0, 44, 1, 4 (300
		// low byte first, then mode 4), block 1 is zeros, and a trailing 0 follows.
		assertArrayEquals(new byte[]{0, 44, 1, 4, 0, 0, 0, 0, 0}, NfcVHelper.ReadMultipleBlocksWithRetry(new byte[]{0, 0}, 2, tag));
		ShadowNfcV.loseAnswers(TagImages.ID, 21);
		// One more lost answer uses up the retries, and the whole result becomes a single 0xFF.
		assertArrayEquals(new byte[]{(byte) 0xFF}, NfcVHelper.ReadMultipleBlocksWithRetry(new byte[]{0, 0}, 2, tag));
	}

	@Test
	public void readMultipleBlocksMarksAFailedBlockWith3FAndTheLastByteFF() {
		NfcV tag = tag(TagImages.memory(300, 4, 0, "02"));

		assertArrayEquals(new byte[]{0, 44, 1, 4, 0}, NfcVHelper.ReadMultipleBlocks(new byte[]{0, 0}, 1, tag));
		ShadowNfcV.loseAnswers(TagImages.ID, 1);
		// With the first answer lost, block 0 is filled with 0x3F, block 1 still reads its zeros,
		// and the last byte turns to 0xFF.
		assertArrayEquals(new byte[]{0x3F, 0x3F, 0x3F, 0x3F, 0, 0, 0, 0, (byte) 0xFF},
				NfcVHelper.ReadMultipleBlocks(new byte[]{0, 0}, 2, tag));
	}

	@Test
	public void writesPutTheDataInTheirBlocksPaddedWithFFAndRetryAfterLostAnswers() {
		NfcV tag = tag(new byte[0]);

		// Block 0x1F starts at byte 31 * 4 = 124, so the two 4-byte blocks land in bytes 124 to
		// 131.
		assertEquals(1, NfcVHelper.WriteMemory(new byte[]{0, 0x1F}, new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, 2, tag));
		assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, Arrays.copyOfRange(ShadowNfcV.memory(TagImages.ID), 124, 132));
		ShadowNfcV.loseAnswers(TagImages.ID, 3);
		// Block 300 starts at byte 1200. The five bytes fill it and spill into the next block,
		// which is padded with 0xFF, even after three lost answers.
		assertArrayEquals(new byte[]{0}, NfcVHelper.SendWriteMultipleBlockCommand(300, new byte[]{1, 2, 3, 4, 5}, tag));
		assertArrayEquals(new byte[]{1, 2, 3, 4, 5, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF},
				Arrays.copyOfRange(ShadowNfcV.memory(TagImages.ID), 1200, 1208));
	}

	@Test
	public void presentPasswordIsAnsweredWithAnErrorWhenWrong() throws Exception {
		NfcV tag = tag(new byte[0]);
		ShadowNfcV.setPassword(TagImages.ID, new byte[]{1, 2, 3, 4});

		assertArrayEquals(new byte[]{0}, NfcVHelper.presentPassword((byte) 1, new byte[]{1, 2, 3, 4}, tag));
		// A wrong password makes the fake answer {0x01, 0x0F}, whose first byte is the error flag.
		assertEquals(1, NfcVHelper.presentPassword((byte) 1, new byte[]{1, 2, 3, 5}, tag)[0]);
	}

	@Test
	public void hexConversions() {
		assertEquals("05 ab 10 ", NfcVHelper.ConvertHexByteArrayToString(new byte[]{0x05, (byte) 0xAB, 0x10}));
		// Each byte becomes two lowercase digits and a space; the odd last digit of "48692" is
		// left out, so 48 and 69 give "Hi".
		assertEquals("Hi", NfcVHelper.convertHexToString("48692"));
	}

	@Test
	public void sequenceWrittenAndReadBackGivesTheSameScenes() {
		sequnce written = new sequnce();
		written.scenes.add(new scene(300, 65535, 1, 2, 3, 4));
		written.scenes.add(new scene(0, 7));

		byte[] data = written.toByteArray();

		// Two scenes give a 75-byte array, and reading it back yields scenes that print the same.
		assertEquals(75, data.length);
		assertEquals(written.scenes.toString(), new sequnce(data).scenes.toString());
	}

	@Test
	public void listenersAddedAreToldOnReceiveUntilRemoved() {
		NfcvEvent event = new NfcvEvent(this);
		List<Object> told = new ArrayList<>();
		NfcvListener listener = e -> told.add(e.getSource());

		event.addNfcvListener(listener);
		event.receiveNfcv();
		event.removeNfcvListener(listener);
		event.receiveNfcv();

		// Only the first receiveNfcv reaches the listener, with the event itself as the source.
		assertEquals(Arrays.asList(event), told);
	}
}
