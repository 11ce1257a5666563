/*
 * Hosts the three-page ViewPager and routes NFC tags to the page currently on screen. onCreate
 * builds a foreground-dispatch filter for tech-discovered intents limited to NfcV, and onResume
 * enables it. Tags found while this activity is in front therefore come back through onNewIntent
 * to this same single-top activity. onNewIntent hands the tag to page 0's download, page 1's
 * setDMX or page 2's UploadSequence, using the fragment instances kept by SectionsPagerAdapter.
 */
package com.velvevia.nfcapp;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Menu;

@SuppressWarnings("unused")
public class Pager extends FragmentActivity{

	NfcAdapter mNfcAdapter;
	private String[][] mTechLists;
	public NfcV mTag;
	Tag tag;
	
	NfcvEvent event;
	byte[] pageBuffer;
	SectionsPagerAdapter mSectionsPagerAdapter;	
	PendingIntent pendingIntent;
	IntentFilter[] intentFilterArray;
	ViewPager mViewPager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {  
	    super.onCreate(savedInstanceState);  
	    setContentView(R.layout.pager);  
	    
	    mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
	    NfcVHelper.CheckForNFCActivation(mNfcAdapter, this);
	    IntentFilter nfcv;
	    nfcv = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
	    try {
	    	// Any MIME type is accepted; the NfcV tech list narrows which tags are dispatched.
	    	nfcv.addDataType("*/*");
	    } catch (IntentFilter.MalformedMimeTypeException e) {
	    	throw new RuntimeException("fail", e);
	    }
	    intentFilterArray = new IntentFilter[]{ nfcv };
	    pendingIntent = PendingIntent.getActivity(
	        this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
	    mTechLists = new String[][]{new String[]{NfcV.class.getName()}};

		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		try {
		
			// An optional Position_key extra chooses the starting page, defaulting to 0; any
			// exception here is ignored.
			int position = getIntent().getIntExtra("Position_key", 0);
			mViewPager.setCurrentItem(position);
		} catch (Exception e) {
		}		
	}
	public void onNewIntent(Intent intent) {
		tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		// NfcV.get returns null when the tag lacks NfcV, and such intents are ignored.
		mTag = NfcV.get(tag);
		if (mTag == null)
			return;
		switch (mViewPager.getCurrentItem()) {
		case 0 :
			{Page1Fragment frag = (Page1Fragment)mSectionsPagerAdapter.getItem(0);
			// DownloadData reads the tag's memory; the listener stores the data in
			// MainActivity.TagMemorydata before page 0 refreshes from it.
			DownloadData downloadData_obj = new DownloadData(Pager.this, mTag);
			downloadData_obj.setDownloadDataListener(new DownloadData.DownloadDataListener() {

				@Override
				public void OnNewData(byte[] data) {
					MainActivity.TagMemorydata = data;
					frag.setUI();
				}
			});
			downloadData_obj.execute();}
			break;
		case 1 : {
			Page2Fragment frag = (Page2Fragment)mSectionsPagerAdapter.getItem(1);
			frag.setDMX(mTag);
		}	break;
		case 2 : {
			Page3Fragment fra = (Page3Fragment)mSectionsPagerAdapter.getItem(2);
			fra.UploadSequence(mTag);
		}
			break;
		 default:
			 return;
		}
		
	}
	
	public void onResume() {
		super.onResume();
		// Foreground dispatch is enabled on each resume so that tags reach onNewIntent.
		mNfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilterArray, mTechLists);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
}
