/*
 * Stand-in for the phone, with Robolectric as the host: starts Pager on the page given by
 * -Dpage, turns NFC on, passes on the user's touches and keys given by -Dinput, presents the tag
 * image file given by -Dtag (bytes of tag memory from block 0) as a scanned tag, waits for the
 * work, writes the tag memory back to the file, prints the texts of the shown page and saves a
 * screenshot as target/page<N>.png.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Spinner;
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
		ViewPager pager = (ViewPager) controller.get().findViewById(R.id.pager);
		SectionsPagerAdapter adapter = (SectionsPagerAdapter) pager.getAdapter();
		View shown = adapter.getItem(pager.getCurrentItem()).getView();
		for (String action : System.getProperty("input", "").split(";")) {
			if (!action.trim().isEmpty()) {
				input(shown, action.trim());
			}
		}
		if (!tagFile.isEmpty()) {
			scan(controller, ShadowNfcV.present(TAG_ID, Files.readAllBytes(Paths.get(tagFile))));
			Files.write(Paths.get(tagFile), ShadowNfcV.memory(TAG_ID));
		}

		System.out.println("== " + adapter.getPageTitle(pager.getCurrentItem()));
		printTexts(shown);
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

	/**
	 * The user's touch or key on a view of the page, given as verb:viewId[=value]: tap, type (the
	 * text, then the DONE key), select (a spinner position) or hold (for that many milliseconds).
	 */
	private static void input(View page, String action) throws InterruptedException {
		String[] parts = action.split("[:=]", 3);
		View view = page.findViewById(page.getResources().getIdentifier(parts[1], "id", page.getContext().getPackageName()));
		switch (parts[0]) {
		case "tap":
			view.performClick();
			break;
		case "type":
			((TextView) view).setText(parts[2]);
			((TextView) view).onEditorAction(EditorInfo.IME_ACTION_DONE);
			break;
		case "select":
			((Spinner) view).setSelection(Integer.parseInt(parts[2]));
			break;
		case "hold":
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
			for (long end = System.currentTimeMillis() + Long.parseLong(parts[2]); System.currentTimeMillis() < end; ) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
			Thread.sleep(150);
			break;
		default:
			throw new IllegalArgumentException("Unknown input: " + action);
		}
		shadowOf(Looper.getMainLooper()).idle();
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
