/*
 * Checks how Pager starts up: the page chosen by the Position_key extra, the three page titles and
 * the NfcV-only tech list. It also checks the alert that offers the wireless settings when NFC is
 * off.
 */
package com.velvevia.nfcapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.nfc.tech.NfcV;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.PagerTitleStrip;
import android.widget.TextView;

import com.velvevia.nfcapp.stubs.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PagerTest {

	@Test
	public void opensThePageGivenByPositionKeyUnderItsTitle() {
		Pager pager = Launcher.startPager(2, true).get();

		assertEquals(3, pager.mSectionsPagerAdapter.getCount());
		assertEquals(2, pager.mViewPager.getCurrentItem());
		// On the third page the title strip shows the previous and the current title; the first
		// title is read from the adapter instead.
		PagerTitleStrip strip = (PagerTitleStrip) pager.mViewPager.getChildAt(0);
		assertEquals("SET DMX ADDRESS", ((TextView) strip.getChildAt(0)).getText().toString());
		assertEquals("SEQUENCER", ((TextView) strip.getChildAt(1)).getText().toString());
		assertEquals("INFORMATION", pager.mSectionsPagerAdapter.getPageTitle(0));
		// No alert appears while NFC is on.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Foreground dispatch is expected to be set up for NfcV tags alone.
		assertArrayEquals(new String[][]{{NfcV.class.getName()}}, shadowOf(pager.mNfcAdapter).getTechLists());
	}

	@Test
	public void asksToOpenTheSettingsWhenNfcIsOff() {
		Pager pager = Launcher.startPager(0, false).get();

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("NFC not enabled", shadowOf(alert).getTitle().toString());
		// The positive button is expected to open the wireless settings screen.
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(pager).getNextStartedActivity().getAction());
	}
}
