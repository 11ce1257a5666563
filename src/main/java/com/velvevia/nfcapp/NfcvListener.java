package com.velvevia.nfcapp;

/**
 * Callback fired by NfcvEvent.receiveNfvc on the thread that calls it.
 */
public interface NfcvListener  {
	void NfcvReceived(NfcvEvent e);
}
