/*
 * Checks the sequencer page of Pager: editing, adding, trashing and paging through scenes. It also
 * checks a scan that writes the scenes to a tag slot, with a start-up flag and a product check.
 * Written scenes are read back from ShadowNfcV memory with sequnce, so the tests see them as the
 * page built them.
 */
package com.velvevia.nfcapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;

import com.velvevia.nfcapp.stubs.Launcher;
import com.velvevia.nfcapp.stubs.ShadowNfcV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SequencerPageTest {

	@Test
	public void scanUploadsTheScenesToTheFirstSlotWithStartUpOff() throws Exception {
		ActivityController<Pager> controller = Launcher.startPager(2, true);
		page(controller).SeekGreen.setProgress(7);

		Launcher.scan(controller, ShadowNfcV.present(TagImages.ID, TagImages.memory(42, 3, 0, "02")));

		byte[] memory = ShadowNfcV.memory(TagImages.ID);
		// The first slot starts at block 256, byte 1024, and 125 bytes are taken to hold the scene
		// data.
		sequnce uploaded = new sequnce(Arrays.copyOfRange(memory, 256 * 4, 256 * 4 + 125));
		// There are four default scenes, each with one channel at 255; setting the green seek bar
		// to 7 changed the first scene.
		assertEquals("[255 7 0 0 2 1, 0 255 0 0 2 1, 0 0 255 0 2 1, 0 0 0 255 2 1]", uploaded.scenes.toString());
		// Only the first byte of block 0 changes, to 0x02, while address 42 and mode 3 stay.
		assertArrayEquals(new byte[]{0x02, 42, 0, 3}, Arrays.copyOf(memory, 4));
	}

	@Test
	public void startUpOnWritesTheSlotFlagsAndTheSecondSlotStartsAfterTwoZeroBytes() throws Exception {
		ActivityController<Pager> controller = Launcher.startPager(2, true);
		page(controller).rd_Slot2.setChecked(true);
		page(controller).cb_startup.setChecked(true);
		// The image is padded to 2048 bytes and filled with 9s where the flags and the second slot
		// go, so any untouched byte stays visible.
		byte[] image = Arrays.copyOf(TagImages.memory(42, 3, 0, "30"), 2048);
		Arrays.fill(image, 0x31 * 4, 0x33 * 4, (byte) 9);
		Arrays.fill(image, 407 * 4, 407 * 4 + 2, (byte) 9);

		Launcher.scan(controller, ShadowNfcV.present(TagImages.ID, image));

		byte[] memory = ShadowNfcV.memory(TagImages.ID);
		// The second slot at block 407 begins with two zero bytes before its data, and 0xFF
		// follows the data.
		assertArrayEquals(new byte[]{0, 0, 0, 1, 0, 2, 0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF},
				Arrays.copyOfRange(memory, 407 * 4, 407 * 4 + 10));
		// In blocks 0x31 and 0x32 only bytes 3 and 4 change, to 3 and 1; the 9s around them show
		// that nothing else was written.
		assertArrayEquals(new byte[]{9, 9, 9, 3, 1, 9, 9, 9}, Arrays.copyOfRange(memory, 0x31 * 4, 0x33 * 4));
		assertArrayEquals(new byte[]{0x03, 42, 0, 3}, Arrays.copyOf(memory, 4));
	}

	@Test
	public void unsupportedProductGetsTheAlertAndNothingIsWritten() throws Exception {
		ActivityController<Pager> controller = Launcher.startPager(2, true);
		byte[] image = TagImages.memory(42, 3, 0, "08");

		Launcher.scan(controller, ShadowNfcV.present(TagImages.ID, image));

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		// Serial code "08" names the SGM SP-6, which the page refuses with an alert.
		assertEquals("This product is not supported for sequence, SGM SP-6", shadowOf(alert).getTitle().toString());
		assertArrayEquals(image, Arrays.copyOf(ShadowNfcV.memory(TagImages.ID), image.length));
		// Byte 5 of the first slot is still zero, so no scene data reached the tag.
		assertEquals(0, ShadowNfcV.memory(TagImages.ID)[256 * 4 + 5]);
	}

	@Test
	public void addStopsAt24AndBackAndForwardStopAtTheEnds() {
		Page3Fragment page = page(Launcher.startPager(2, true));

		// Back on the first scene and forward on the fourth both leave the position unchanged.
		page.bt_Back.performClick();
		assertEquals("1 of 4", page.tx_SceneNumber.getText().toString());
		for (int i = 0; i < 4; i++) {
			page.bt_forward.performClick();
		}
		assertEquals("4 of 4", page.tx_SceneNumber.getText().toString());
		// Twenty adds reach 24 scenes; the 21st is refused.
		for (int i = 0; i < 21; i++) {
			page.bt_AddScene.performClick();
		}
		assertEquals("24 of 24", page.tx_SceneNumber.getText().toString());
		assertEquals("0 0 0 0 2 1", page.scenes.get(23).toString());
	}

	@Test
	public void trashOfTheOnlySceneLeavesOneBlankSceneAndDoneMovesTheSeekBar() {
		Page3Fragment page = page(Launcher.startPager(2, true));

		page.bt_forward.performClick();
		// Trashing scene two leaves three scenes, and the page shows scene one again with red at
		// 255.
		page.bt_trashScene.performClick();
		assertEquals("1 of 3", page.tx_SceneNumber.getText().toString());
		assertEquals("255", page.tx_RValue.getText().toString());
		for (int i = 0; i < 3; i++) {
			page.bt_trashScene.performClick();
		}
		assertEquals("1 of 1", page.tx_SceneNumber.getText().toString());
		// Trashing the last remaining scene leaves one all-zero scene instead of none.
		assertEquals("0 0 0 0 0 0", page.scenes.get(0).toString());
		assertEquals(0, page.SeekBlue.getProgress());

		page.tx_BValue.setText("100");
		// The DONE action on the text field is what moves the seek bar.
		page.tx_BValue.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(100, page.SeekBlue.getProgress());
	}

	@Test
	public void scenesOutliveThePagesViewAndAnEmptyFadeTimeCountsAsZero() {
		ActivityController<Pager> controller = Launcher.startPager(2, true);
		Page3Fragment page = page(controller);
		page.bt_AddScene.performClick();
		page.bt_AddScene.performClick();

		// Moving two pages away and back may drop the page's view, and the six scenes must survive
		// it.
		controller.get().mViewPager.setCurrentItem(0, false);
		shadowOf(Looper.getMainLooper()).idle();
		controller.get().mViewPager.setCurrentItem(2, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("6 of 6", page.tx_SceneNumber.getText().toString());

		page.tx_FadeTime.setText("");
		page.bt_Back.performClick();
		// Leaving the scene with Back stores it, and the empty fade time becomes 0 as its last
		// value.
		assertEquals("0 0 0 0 2 0", page.scenes.get(5).toString());
	}

	private static Page3Fragment page(ActivityController<Pager> controller) {
		return (Page3Fragment) controller.get().mSectionsPagerAdapter.getItem(2);
	}
}
