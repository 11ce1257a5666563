/*
 * Acts as both the event object and its own dispatcher: receiveNfcv makes a new event whose source
 * is this instance and passes it to each listener registered at that moment. Every method but the
 * constructor holds the instance lock, so listeners run while it is held.
 */
package com.velvevia.nfcapp;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

public class NfcvEvent extends EventObject {

	private List _listeners = new ArrayList();
	
	public NfcvEvent(Object source) {
		super(source);
		
	}
	  
	synchronized public void receiveNfcv() {
		_fireNfcvEvent();
	}

	synchronized public void addNfcvListener(NfcvListener l) {
		_listeners.add(l);
	}
	
	synchronized public void removeNfcvListener(NfcvListener l) {
		_listeners.remove(l);
	}
	
	synchronized private void _fireNfcvEvent() {
		NfcvEvent nfcvEvent = new NfcvEvent(this);
		// A copy, so a listener may add or remove listeners while it is told.
		Iterator listeners = new ArrayList(_listeners).iterator();
		while (listeners.hasNext()) {
			((NfcvListener) listeners.next()).NfcvReceived(nfcvEvent);
		} 
	}
	

}
