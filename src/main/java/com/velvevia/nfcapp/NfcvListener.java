package com.velvevia.nfcapp;

/**
 * Callback fired by NfcvEvent.receiveNfcv on the thread that calls it.
 */
public interface NfcvListener  {
	void NfcvReceived(NfcvEvent e);
}
