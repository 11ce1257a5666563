/*
 * Shows the data last read from a tag and opens an about box when the info image is tapped.
 * onCreateView inflates page1, finds every text field and then calls setUI. setUI reads the shared
 * MainActivity.TagMemorydata and formats its fields through NfcVHelper. If the last byte of that
 * array is -1, it shows "Read error" and blanks the other fields instead.
 */
package com.velvevia.nfcapp;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class Page1Fragment extends Fragment implements View.OnClickListener {

	ProgressDialog dialog;
	
	ImageView InfoButton;
	
	TextView productName;
	TextView DMXAddress;	
	TextView Hours;
	TextView OperationMode;	
	TextView SerialNumber;
	TextView TextError;
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	  // Inflated without a parent; the fragment manager attaches the returned view.
	  View v = inflater.inflate(R.layout.page1, null);
	  
	  InfoButton = (ImageView) v.findViewById(R.id.InfoButton);
	  InfoButton.setOnClickListener(this);
	  
	  productName = (TextView) v.findViewById(R.id.textProductionName);
	  DMXAddress = (TextView) v.findViewById(R.id.textDMXAddress);
	  Hours = (TextView) v.findViewById(R.id.textRunningHours);	  
	  OperationMode = (TextView) v.findViewById(R.id.textOperationMode);
	  SerialNumber = (TextView) v.findViewById(R.id.textSerialNumber);
	  TextError = (TextView) v.findViewById(R.id.textError);
	  
	  // Must follow every findViewById above, because setUI writes to each TextView field.
	  setUI();
	  return v;
	}

	public void setUI() {
		
		// With no tag data yet, nothing is changed and the fields keep their previous text.
		if (MainActivity.TagMemorydata!= null)
		{
			// Expects a non-empty array; the last element set to -1 marks a failed read.
			if (MainActivity.TagMemorydata[MainActivity.TagMemorydata.length-1]==-1)
			{
				TextError.setText("Read error");
				
				productName.setText("");
				DMXAddress.setText("");
				Hours.setText("");
				OperationMode.setText("");
				SerialNumber.setText("");
			}
			else
			{
				TextError.setText("");
				
				String prodName = NfcVHelper.getProductNameNew(MainActivity.TagMemorydata);
			  
				productName.setText(prodName);
				DMXAddress.setText(Integer.toString(NfcVHelper.getDMXaddressNew(MainActivity.TagMemorydata)));
				Hours.setText(Integer.toString(NfcVHelper.getRunningHoursNew(MainActivity.TagMemorydata)));		  
				OperationMode.setText(NfcVHelper.getMode(MainActivity.TagMemorydata));
				SerialNumber.setText(NfcVHelper.getSerialNumberNew(MainActivity.TagMemorydata));
			}

		}
		
	
	}

	@Override
	public void onClick(View v) {

		// Only InfoButton is registered with this listener, so any click here opens the about box.
		FragmentManager fm = getFragmentManager();
        AboutBoxDialog dialog = new AboutBoxDialog();
        dialog.show(fm, "About Dialog");
	}


}
