/*
 * Checks the information page of Pager. A scanned fake tag fills the product, address, hours, mode
 * and serial fields. A tag that stops answering gives "Read error" with cleared fields. A scan
 * after the activity is recreated lands on the visible view, and tapping the info image opens the
 * about dialog.
 */
package com.velvevia.nfcapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.nfc.Tag;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.velvevia.nfcapp.stubs.Launcher;
import com.velvevia.nfcapp.stubs.ShadowNfcV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InformationPageTest {

	@Test
	public void scanShowsTheTagsFieldsThenReadErrorWhenTheTagIsTakenAway() throws Exception {
		ActivityController<Pager> controller = Launcher.startPager(0, true);
		Page1Fragment page = (Page1Fragment) controller.get().mSectionsPagerAdapter.getItem(0);

		Tag tag = ShadowNfcV.present(TagImages.ID, TagImages.memory(300, 2, 7230, "30-0000-ABCDEFGH"));
		Launcher.scan(controller, tag);
		assertEquals("SGM Q-7", page.productName.getText().toString());
		assertEquals("300", page.DMXAddress.getText().toString());
		// 7230 minutes is 120.5 hours, shown as 120, so the hours are cut down to whole hours.
		assertEquals("120", page.Hours.getText().toString());
		assertEquals("8ch XC-5 emulation", page.OperationMode.getText().toString());
		assertEquals("30-0000-ABCDEFGH", page.SerialNumber.getText().toString());
		assertEquals("", page.TextError.getText().toString());

		// Integer.MAX_VALUE lost answers make every later transceive throw, as if the tag had been
		// taken away.
		ShadowNfcV.loseAnswers(TagImages.ID, Integer.MAX_VALUE);
		Launcher.scan(controller, tag);
		assertEquals("Read error", page.TextError.getText().toString());
		assertEquals("", page.productName.getText().toString());
		assertEquals("", page.SerialNumber.getText().toString());
	}

	@Test
	public void aScanAfterTheActivityIsMadeAgainShowsOnTheShownPage() throws Exception {
		ActivityController<Pager> controller = Launcher.startPager(0, true);
		controller.recreate();

		Launcher.scan(controller, ShadowNfcV.present(TagImages.ID, TagImages.memory(300, 2, 0, "30")));
		// The view is looked up in the new activity, so this checks what is shown, not a fragment
		// left from before the recreate.
		assertEquals("300", ((TextView) controller.get().findViewById(R.id.textDMXAddress)).getText().toString());
	}

	@Test
	public void tappingTheInfoImageShowsTheAboutBox() {
		Pager pager = Launcher.startPager(0, true).get();

		((Page1Fragment) pager.mSectionsPagerAdapter.getItem(0)).InfoButton.performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// "About Dialog" is the tag the dialog is expected to be added under.
		DialogFragment about = (DialogFragment) pager.getSupportFragmentManager().findFragmentByTag("About Dialog");
		assertTrue(about.getDialog().isShowing());
		assertEquals("Version 1.0", shadowOf((AlertDialog) about.getDialog()).getMessage().toString());
	}
}
