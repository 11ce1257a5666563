package com.velvevia.nfcapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.nfc.tech.NfcV;
import android.os.AsyncTask;

/**
 * Reads the whole tag memory off the UI thread and hands it to the listener on the UI thread.
 */
public class DownloadData extends AsyncTask<Void, Void, byte[]> {

	public interface DownloadDataListener {
		void OnNewData(byte[] data);
	}

	private ProgressDialog dialog;
	private NfcV mTag;
	private DownloadDataListener listener;

	/**
	 * Build this on the UI thread, because the ProgressDialog is made here.
	 */
	public DownloadData(Context context, NfcV tag) {
		dialog = new ProgressDialog(context);
		mTag = tag;
	}

	public void setDownloadDataListener(DownloadDataListener l) {
		listener = l;
	}

	@Override
	protected void onPreExecute() {
		dialog.setMessage("Reading memory");
		dialog.show();
	}

	@Override
	protected byte[] doInBackground(Void... params) {
		return NfcVHelper.ReadAllMemory(mTag);
	}

	@Override
	protected void onPostExecute(byte[] data) {
		dialog.dismiss();
		// The listener is called without a null check, so set it before execute().
		listener.OnNewData(data);
	}
}
