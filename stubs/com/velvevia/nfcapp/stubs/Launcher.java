/*
 * Stand-in for the phone, with Robolectric as the host: starts Pager on the page given by
 * -Dpage, turns NFC on, presents the tag image file given by -Dtag (bytes of tag memory from
 * block 0) as a scanned tag, waits for the work, writes the tag memory back to the file, prints
 * the texts of the shown page and saves a screenshot as target/page<N>.png.
 */
package com.velvevia.nfcapp.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvevia.nfcapp.Pager;
import com.velvevia.nfcapp.R;
import com.velvevia.nfcapp.SectionsPagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	private static final byte[] TAG_ID = {(byte) 0xE0, 0x04, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06};

	@Test
	public void start() throws Exception {
		int page = Integer.parseInt(System.getProperty("page", "0"));
		String tagFile = System.getProperty("tag", "");
		ActivityController<Pager> controller = startPager(page, true);
		if (!tagFile.isEmpty()) {
			scan(controller, ShadowNfcV.present(TAG_ID, Files.readAllBytes(Paths.get(tagFile))));
			Files.write(Paths.get(tagFile), ShadowNfcV.memory(TAG_ID));
		}

		ViewPager pager = (ViewPager) controller.get().findViewById(R.id.pager);
		SectionsPagerAdapter adapter = (SectionsPagerAdapter) pager.getAdapter();
		System.out.println("== " + adapter.getPageTitle(pager.getCurrentItem()));
		printTexts(adapter.getItem(pager.getCurrentItem()).getView());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		if (alert != null && alert.isShowing()) {
			System.out.println("Dialog: " + shadowOf(alert).getTitle() + " " + shadowOf(alert).getMessage());
		}

		View root = controller.get().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/page" + page + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Starts Pager on the given page of a phone with NFC, turned on or off. */
	public static ActivityController<Pager> startPager(int page, boolean nfcOn) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(nfcOn);
		return Robolectric.buildActivity(Pager.class, new Intent(app, Pager.class).putExtra("Position_key", page)).setup();
	}

	/** Hands the tag to Pager as the phone does when it is held against the tag, and waits for the work. */
	public static void scan(ActivityController<Pager> controller, Tag tag) throws InterruptedException {
		controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
		waitForWork();
	}

	/** Runs the main looper until every AsyncTask has finished and nothing is left to run. */
	public static void waitForWork() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		do {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		} while (pool.getTaskCount() != pool.getCompletedTaskCount() || !shadowOf(Looper.getMainLooper()).isIdle());
	}

	private static void printTexts(View view) {
		if (view instanceof TextView && view.getId() != View.NO_ID) {
			System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
