/*
 * Builds a dialog titled with the app name whose message is "Version " plus the versionName the
 * package manager reports for this app's package.
 */
package com.velvevia.nfcapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shows the app's name and the version given in the manifest.
 */
public class AboutBoxDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// This stays empty when the lookup throws, so the message then ends right after "Version
		// ".
		String version = "";
		try {
			version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.app_name)
				.setMessage("Version " + version)
				.setPositiveButton("OK", null)
				.create();
	}
}
