/*
 * Drives the DMX address page of Pager under Robolectric. It fills fields, presses and holds
 * buttons through touch events, and presents fake NfcV tags through Launcher.scan. It then checks
 * both the page's texts and the tag memory kept by ShadowNfcV. Tag images come from TagImages,
 * whose first block holds the address low byte first and then the mode. The helpers pump the main
 * looper, because counting ticks and write results arrive as posted work.
 */
package com.velvevia.nfcapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.velvevia.nfcapp.stubs.Launcher;
import com.velvevia.nfcapp.stubs.ShadowNfcV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DmxPageTest {

	@Test
	public void scanWritesAddressAndModeAndSetMultipleMovesTheAddressOn() throws Exception {
		ActivityController<Pager> controller = Launcher.startPager(1, true);
		Page2Fragment page = page(controller);
		page.StartAddress.setText("300");
		page.SetMultiple.setChecked(true);

		Launcher.scan(controller, ShadowNfcV.present(TagImages.ID, TagImages.memory(1, 0, 0, "02")));

		// 300 is 0x012C, so the expected first block is a leading 1, then 0x2C and 0x01 low byte
		// first, then mode 1.
		assertArrayEquals(new byte[]{1, 0x2C, 0x01, 1}, Arrays.copyOf(ShadowNfcV.memory(TagImages.ID), 4));
		assertEquals("Done", page.text_SetDMX_Status.getText().toString());
		// With SetMultiple checked, a successful write moves the start address on, here from 300
		// to 308.
		assertEquals("308", page.StartAddress.getText().toString());
	}

	@Test
	public void tagWhoseSecondBlockReadsFF000000GivesErrorAndIsNotWritten() throws Exception {
		ActivityController<Pager> controller = Launcher.startPager(1, true);
		byte[] memory = TagImages.memory(42, 3, 0, "02");
		// Byte 4 starts block 1, so that block reads FF 00 00 00 instead of its usual zeros.
		memory[4] = (byte) 0xFF;

		Launcher.scan(controller, ShadowNfcV.present(TagImages.ID, memory));

		assertEquals("Error", page(controller).text_SetDMX_Status.getText().toString());
		// The first two blocks must come back unchanged, showing that nothing was written after
		// the error.
		assertArrayEquals(Arrays.copyOf(memory, 8), Arrays.copyOf(ShadowNfcV.memory(TagImages.ID), 8));
	}

	@Test
	public void fixtureTypeLoadsItsModesAndAModeSetsModeNumberAndChannelCount() {
		Page2Fragment page = page(Launcher.startPager(1, true));

		// Positions are indices into the fixture list; index 4 is expected to be "Q7 - W" with a
		// five-entry mode list.
		select(page.spinner, 4);
		assertEquals("Q7 - W", page.spinner.getSelectedItem());
		assertEquals(5, page.spinner_mode.getCount());
		select(page.spinner_mode, 4);
		assertEquals(5, page.mode);
		assertEquals("1", page.Size.getText().toString());

		select(page.spinner, 6);
		assertEquals("G-SPOT", page.spinner.getSelectedItem());
		select(page.spinner_mode, 1);
		assertEquals(1, page.mode);
		assertEquals("30", page.Size.getText().toString());

		// Changing only the fixture type resets the mode to the first entry of the new list and to
		// that entry's channel count.
		select(page.spinner, 5);
		assertEquals("28ch", page.spinner_mode.getSelectedItem());
		assertEquals(1, page.mode);
		assertEquals("1", page.Size.getText().toString());
	}

	@Test
	public void heldButtonsWrapTheAddressAndTypedValuesOutside1To512GoBackTo1() throws Exception {
		Page2Fragment page = page(Launcher.startPager(1, true));

		// Holding minus from the start address 1 wraps round to 512, and holding plus from there
		// wraps back to 1.
		touch(page.b_sub, MotionEvent.ACTION_DOWN);
		waitFor(page.StartAddress, "512");
		touch(page.b_sub, MotionEvent.ACTION_UP);
		touch(page.b_add, MotionEvent.ACTION_DOWN);
		waitFor(page.StartAddress, "1");
		touch(page.b_add, MotionEvent.ACTION_UP);
		page.Size.setText("511");
		touch(page.b_size_add, MotionEvent.ACTION_DOWN);
		waitFor(page.Size, "512");
		// The channel count stops at 512 instead of wrapping, so it still reads 512 after a
		// further 300 ms of holding.
		Thread.sleep(300);
		waitFor(page.Size, "512");
		touch(page.b_size_add, MotionEvent.ACTION_UP);

		// Typed values outside 1 to 512 are replaced by 1 as soon as the text changes.
		page.StartAddress.setText("513");
		assertEquals("1", page.StartAddress.getText().toString());
		page.Size.setText("0");
		assertEquals("1", page.Size.getText().toString());
	}

	@Test
	public void aQuickSecondPressCountsItsOwnWayAndStopsWhenLetGo() throws Exception {
		Page2Fragment page = page(Launcher.startPager(1, true));

		touch(page.b_add, MotionEvent.ACTION_DOWN);
		waitFor(page.StartAddress, "2");
		// This is lifted without the helper's pause, so the minus press follows at once while plus
		// counting may still be running.
		page.b_add.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		touch(page.b_sub, MotionEvent.ACTION_DOWN);
		waitFor(page.StartAddress, "1");
		touch(page.b_sub, MotionEvent.ACTION_UP);
		// After release, the address is recorded and checked again 300 ms later, to show that no
		// counting keeps ticking.
		shadowOf(Looper.getMainLooper()).idle();
		String address = page.StartAddress.getText().toString();
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(address, page.StartAddress.getText().toString());
	}

	@Test
	public void anotherTagTechnologyOrLeavingRightAfterAWriteCrashesNothing() throws Exception {
		List<Throwable> crashes = new ArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Collects exceptions thrown on any thread during the scans and the teardown; the previous
		// handler is put back in finally.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			ActivityController<Pager> controller = Launcher.startPager(1, true);
			// Tech 1 is NFC-A; such a tag is expected to leave the status empty instead of
			// starting a write.
			Launcher.scan(controller, Tag.createMockTag(TagImages.ID, new int[]{1 /* NFC_A */}, new Bundle[]{new Bundle()}, 0));
			assertEquals("", page(controller).text_SetDMX_Status.getText().toString());

			controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG,
					ShadowNfcV.present(TagImages.ID, TagImages.memory(42, 3, 0, "02"))));
			waitFor(page(controller).text_SetDMX_Status, "Done");
			// The activity is destroyed straight after the write, and the remaining work is then
			// waited out, so any exception it throws is collected.
			controller.pause().stop().destroy();
			Launcher.waitForWork();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertEquals(new ArrayList<>(), crashes);
	}

	private static Page2Fragment page(ActivityController<Pager> controller) {
		// The tests read the DMX fragment's fields through the adapter's item 1.
		return (Page2Fragment) controller.get().mSectionsPagerAdapter.getItem(1);
	}

	private static void select(Spinner spinner, int position) {
		spinner.setSelection(position);
		// Idling the main looper lets work posted by the selection run before the caller's
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses or lets go of the button; after letting go, the counting thread stops on its next tick. */
	private static void touch(Button button, int action) throws InterruptedException {
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
		if (action == MotionEvent.ACTION_UP) {
			Thread.sleep(250);
		}
	}

	/** Runs the main looper (counting ticks, a write's result) until the field shows the text, for half a second at most. */
	private static void waitFor(TextView field, String text) throws InterruptedException {
		for (int i = 0; i < 100 && !field.getText().toString().equals(text); i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A last idle runs any remaining due work; the assert then fails with the last text if it
		// never matched.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(text, field.getText().toString());
	}
}
