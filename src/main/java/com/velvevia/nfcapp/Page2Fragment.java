/*
 * Lets the user choose a DMX start address, fixture type and mode, then writes them into block 0
 * of an NfcV tag. The address and size come from text fields checked by watchers, from
 * hold-to-repeat buttons driven by a background counter thread, and from the mode spinner, whose
 * item prefix sets the channel count. setDMX runs UploadData, which writes a four-byte block of 0,
 * address low byte, address high byte and mode. After a matching read-back, it writes the block
 * again with 1 as the first byte, shows Done or Error with a colour and a sound, and optionally
 * advances the address by the size. SetBackground then restores the table background. dmxAddress,
 * size, mode and fail are fields shared by the UI callbacks and the upload task.
 */
package com.velvevia.nfcapp;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.nfc.tech.NfcV;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.IOException;

public class Page2Fragment extends Fragment implements View.OnTouchListener, View.OnClickListener, AdapterView.OnItemSelectedListener {

	EditText StartAddress;
	EditText Size;
	CheckBox SetMultiple;
	ScrollView scroller;
	Button b_size_add;
	Button b_size_sub;
	Button b_add;
	Button b_sub;
	TextView text_SetDMX_Status;
	TableLayout tableLayout;
	Spinner spinner;
	Spinner spinner_mode;
	
	/**
	 * True from the ACTION_DOWN that started a counter until the matching ACTION_UP, so a second
	 * press cannot start another counter meanwhile.
	 */
	boolean ThreadRunning;
	/**
	 * Start address written to the tag, kept in 1..512 by the watcher and by countUpDown.
	 */
	int dmxAddress;
	/**
	 * Offset added to the mode spinner position; -1 for the fixtures that make their first listed
	 * mode equal 0.
	 */
	int typehack;
	/**
	 * Channel count used as the step when SetMultiple is checked, kept in 1..512.
	 */
	int size;
	/**
	 * Mode byte to write; 0 keeps the mode byte already on the tag.
	 */
	int mode;
	/**
	 * Set to 1 by doInBackground when the blank pattern is read, which forces the Error branch in
	 * onPostExecute.
	 */
	int fail;
	
	/**
	 * counterRunning and cancelCounterThread are shared between the UI thread and the counter
	 * thread. cancelCounterThread is the stop request of the newest counter thread, counterThread;
	 * an older one stops as soon as a newer one has started.
	 */
	Boolean counterRunning = false;
	Boolean cancelCounterThread = false;
	Thread counterThread;
	
    /**
     * Bound to the looper of the thread that constructs the fragment; counter ticks and the
     * background reset are posted here.
     */
    private Handler handler = new Handler();

    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	  // Reset on every view creation, so returning to this page starts again at address 1 with
	  // size 1.
	  dmxAddress = 1;
	  typehack = 0;
	  size = 1;
	  fail = 0;
	  View view = inflater.inflate(R.layout.page2, null);
	  StartAddress = (EditText) view.findViewById(R.id.textStartAddress);
	  
	//========To catch user input and replace illegal characters============
	  StartAddress.addTextChangedListener(new TextWatcher(){
	    public void onTextChanged(CharSequence s, int start, int before, int count){}

	    public void beforeTextChanged(CharSequence s, int start, int count, int after){}

	    public void afterTextChanged(Editable s)
	    {
	        try
	        {
	        	// An out-of-range value is stored first, then replaced: typing 600 sets dmxAddress
	        	// to 600, setText("1") fires this watcher again, and 1 is stored. Text that is not
	        	// a number, such as an empty field, throws and leaves the last parsed value in
	        	// place.
	        	dmxAddress = Integer.parseInt(StartAddress.getText().toString());        	
				if (((dmxAddress < 1) | (dmxAddress> 512)))
	        	{
	                    	StartAddress.setText("1");
	            }
	        }
	        catch (Exception e)
	        {

	        }

	    }

	  });
	  
	  Size = (EditText) view.findViewById(R.id.textSize);	  
	//========To catch user input and replace illegal characters============
	  Size.addTextChangedListener(new TextWatcher(){
	    public void onTextChanged(CharSequence s, int start, int before, int count){}

	    public void beforeTextChanged(CharSequence s, int start, int count, int after){}

	    public void afterTextChanged(Editable s)
	    {
	        try
	        {
	        	// Same rule as the address: 0 or 513 is stored briefly and then replaced by 1
	        	// through the re-fired watcher, and text that is not a number keeps the previous
	        	// size.
	        	size = Integer.parseInt(Size.getText().toString());        	
				if (((size < 1) | (size> 512)))
	        	{
	     			Size.setText("1");
	            }
	        }
	        catch (Exception e)
	        {

	        }

	    }

	  });
	  
	  
	  
	  SetMultiple = (CheckBox) view.findViewById(R.id.checkBox_setmultiple);
	  scroller = (ScrollView ) view.findViewById(R.id.scroller); 
	  // The scroller shares onTouch; its presses match no button and start no counter, but an
	  // ACTION_UP on it still cancels a running one.
	  scroller.setOnTouchListener(this);
	  b_size_add = (Button)   view.findViewById(R.id.bt_size_add); 
	  b_size_sub = (Button)   view.findViewById(R.id.bt_size_sub);
	  
	  // Touch instead of click listeners, so holding a button keeps counting until it is released.
	  b_size_add.setOnTouchListener(this);
	  b_size_sub.setOnTouchListener(this);
	  
	  b_add = (Button )   view.findViewById(R.id.bt_add); 
	  b_sub = (Button )   view.findViewById(R.id.bt_sub); 
	  
	  
	  b_sub.setOnTouchListener(this);	  
	  b_add.setOnTouchListener(this);	  	  

	  // Setting the text fires the watchers above, which parse the same values back.
	  StartAddress.setText(Integer.toString(dmxAddress));
	  Size.setText(Integer.toString(size));
	  
	  text_SetDMX_Status = (TextView) view.findViewById(R.id.text_SetIP_Error);
	  
	  tableLayout = (TableLayout) view.findViewById(R.id.table2Layout);
	   
	  spinner = (Spinner) view.findViewById(R.id.spinner_fixture);
	  spinner_mode = (Spinner) view.findViewById(R.id.spinner_mode);
	  // Only the fixture spinner gets an adapter here; the mode spinner stays empty until a
	  // fixture is chosen in onItemSelected.
	  ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
	           getActivity(), R.array.fixture_types,
	           android.R.layout.simple_spinner_dropdown_item);
	  adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	  spinner.setAdapter(adapter);
	  
	  // Both spinners share onItemSelected, which tells them apart by the parent argument.
	  spinner.setOnItemSelectedListener(this);
	  spinner_mode.setOnItemSelectedListener(this);
	  return view;	  
	 }

    
    
    @Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean IsHandled = false;
		switch (event.getAction()) {
		// Pressing a counter button starts repeated counting
		case MotionEvent.ACTION_DOWN:	
			if (!ThreadRunning){
				Log.i("Action Down", "her");
				if (v == b_add)
				{ 
					StartUpCount(1, v);
					ThreadRunning = true;
				}
				else if (v == b_sub)
				{
					StartUpCount(-1, v);
					ThreadRunning = true;
				}
				else if (v == b_size_add)
				{
					StartUpCount(1, v);
					ThreadRunning = true;
				}
				else if (v == b_size_sub)
				{
					StartUpCount(-1, v);
					ThreadRunning = true;
				}				
				
			}
			// Returning true for ACTION_DOWN makes the view keep receiving the rest of the
			// gesture, including the ACTION_UP that stops counting.
			IsHandled = true;
			break;

		case MotionEvent.ACTION_UP:
			if (ThreadRunning)
			{
				// Asks the counter thread to stop. The next press clears the flag when it starts
				// its own thread.
				cancelCounterThread = true;
				ThreadRunning = false;
			}
			IsHandled = true;
			break;			
		}
		return IsHandled;
	}
	

	
	/**
	 * Posts countUpDown to the UI thread repeatedly until cancelCounterThread is set or another
	 * counter thread starts. The delay
	 * starts at 100 ms and drops by 2 ms per tick down to 20 ms. For example, after 10 ticks the
	 * delay is 80 ms, and from the 41st tick on it stays at 20 ms, so holding a button speeds up
	 * the count.
	 */
	private void StartUpCount(final int step, final View v){
        Thread r = new Thread()
        {
            @Override
            public void run()
            {
            	int counter = 100;
                try {
                	counterRunning = true;
                    while (!cancelCounterThread && counterThread == this) {

                        // countUpDown changes views, so each tick is posted to the handler instead
                        // of being run on this thread.
                        handler.post(new Runnable(){
							@Override
							public void run() {
								countUpDown(step, v);						   							
							   }});
                        try {
                            Thread.sleep(counter);
                        }catch (InterruptedException e)                {
                            // An interrupt ends the thread through this exception; the finally
                            // block still clears counterRunning.
                            throw new RuntimeException("Unable to count", e);
                        }
                        if (counter > 20){
                            counter = counter-2;
                        }
                    }
                } finally{
                	counterRunning = false;
                }
            } 
        };

        // Clearing the flag and setting counterThread before start() matters: otherwise the new
        // thread's first loop check could see a stale cancel flag or a different counterThread and
        // exit at once.
        cancelCounterThread = false;
        counterThread = r;
        r.start();

    }

	
	/**
	 * The address wraps and the size clamps. For example, dmxAddress 512 with step 1 fails the
	 * range test and becomes 1, while size 512 with step 1 stays 512.
	 */
	private void countUpDown(int step, View v){
		if (( v == b_add)|( v == b_sub))
		{
			if ((((dmxAddress+step)<= 512) & ((dmxAddress+step)>= 1)))
			{
				dmxAddress=dmxAddress+step;
			}
			else if (((step == -1) & ((dmxAddress) == 1)))
			{
				dmxAddress=512;
			}
			else if (((step == 1) & ((dmxAddress) == 512)))
			{
				dmxAddress=1;
			}
			
			   StartAddress.setText(Integer.toString(dmxAddress));
			
		}
		
		if ((( v == b_size_add)|( v == b_size_sub))) 
		{
			if ((((size+step)<= 512) & ((size+step)>= 1 )))
			{
				size=size+step;
			}	
			   Size.setText(Integer.toString(size));
		}
		
	}


	

	
	/**
	 * Each call builds a new UploadData, since an AsyncTask instance can execute only once.
	 */
	public void setDMX(NfcV tag){
		new UploadData().execute(tag);
	}
	
	
	public class UploadData extends AsyncTask<NfcV, Void, Integer> {		
		byte low;
		byte high;
		

		/**
		 * Created when the task is constructed, so the fragment must be attached to an activity at
		 * that point.
		 */
		private ProgressDialog dialog = new ProgressDialog(getActivity());
		
		NfcV mTag; 
		protected void onPreExecute() {
	        dialog.setMessage("Writing memory");
	        dialog.show();
	    }
		@Override
		protected Integer doInBackground(NfcV... params) {
			
			// Little-endian split of the address: 300 gives low 44 (0x2C) and high 1.
			low = (byte)dmxAddress;
			high = (byte)(dmxAddress >> 8);
			mTag = params[0];
			byte[] data = null;
			byte[] firstTwoBlocks = NfcVHelper.ReadMultipleBlocksWithRetry(new byte[]{0,0}, 2, mTag);
			try {
				data = NfcVHelper.ReadSingleBlock(new byte[]{0,0}, mTag);
			} catch (IOException e) {
				e.printStackTrace();
			
			}
			
			// When bytes 4 to 7 of the two-block read are FF 00 00 00, nothing is written and fail
			// carries the result to onPostExecute.
			if ((firstTwoBlocks[4] == (byte)0xFF) && (firstTwoBlocks[5]==(byte)0x00) && (firstTwoBlocks[6]==(byte)0x00) && (firstTwoBlocks[7]==(byte)0x00))
			{
				fail = 1;				
			}
			
			else
			if(data != null && data.length >= 5){
				byte[] newData = new byte[4];
				// Skips data[0]. Block bytes 1 to 4 map to newData[0..3], so without a mode,
				// newData[3] keeps the tag's current mode byte.
				System.arraycopy(data, 1, newData, 0, 4);
				// The first byte is written as 0 here and set to 1 only after onPostExecute has
				// verified the read-back.
				newData[0] = 0;
				
				
				
				newData[1] = low;
				newData[2] = high;
				
				
				if (mode!=0){
					newData[3] = (byte) mode;
				}
				
				
				NfcVHelper.writeSingleBlock( new byte[]{0,0}, newData, mTag );
				NfcVHelper.writeSingleBlock( new byte[]{0,0}, newData, mTag );
				
				fail = 0;
			}
			// The result is always 0; onPostExecute decides success from the read-back and fail.
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result){
		
			// If the read throws, data stays as 16 zero bytes and the checks below run on those
			// zeros.
			byte[] data = new byte[16];
			try {
				data = NfcVHelper.ReadSingleBlock(new byte[]{0,0}, mTag);
			} catch (IOException e) {
			
			}
			
			if ((data[0] != (byte)0x3f) && (fail != 1))
			{
				// Read-back indices are shifted by one from newData, so data[2], data[3] and
				// data[4] hold low, high and mode. A mode of 0 accepts any mode byte.
				if(( data[2]==low ) && (data[3] == high) && ((data[4] == (byte)mode) || (mode==0))){
					// Rewrites the block with first byte 1 and the verified address and mode
					// bytes.
					NfcVHelper.writeSingleBlock(new byte[]{0,0},new byte[]{1, data[2], data[3], data[4]} , mTag);
					if(SetMultiple.isChecked()){
						// Not wrapped here: 10 + 6 shows 16, but 510 + 6 shows 516, which the
						// watcher turns into 1.
						dmxAddress=dmxAddress+size;
						StartAddress.setText(Integer.toString(dmxAddress));
					}
					
					text_SetDMX_Status.setTextColor(Color.parseColor("#00D138"));
					text_SetDMX_Status.setText("Done");
					try
					{
						tableLayout.setBackgroundColor(Color.parseColor("#00D138"));
						MediaPlayer mp = MediaPlayer.create(getActivity(), R.raw.ok);
						mp.start();
						// Each player is released when its sound finishes.
						mp.setOnCompletionListener(MediaPlayer::release);
						// Runs on the UI thread, so the green screen holds for 800 ms before the
						// dialog is dismissed.
						Thread.sleep(800);
					}catch (Exception e){}
					
				}
				else
				  {
					text_SetDMX_Status.setTextColor(Color.parseColor("#FF0000"));
					text_SetDMX_Status.setText("Error");
					try
					{
						tableLayout.setBackgroundColor(Color.parseColor("#FF0000"));
						MediaPlayer mp = MediaPlayer.create(getActivity(), R.raw.fail);
						mp.start();
						mp.setOnCompletionListener(MediaPlayer::release);
					}catch (Exception e){}
				}
			
			}
			
			else
			{
				
				text_SetDMX_Status.setTextColor(Color.parseColor("#FF0000"));
				text_SetDMX_Status.setText("Error");
				try
				{
					tableLayout.setBackgroundColor(Color.parseColor("#FF0000"));
					MediaPlayer mp = MediaPlayer.create(getActivity(), R.raw.fail);
					mp.start();
					mp.setOnCompletionListener(MediaPlayer::release);
				}catch (Exception e){}
			}
			
			
			dialog.dismiss();
			
			// Started after the dialog is dismissed; the green or red background stays until
			// SetBackground resets it.
			new SetBackground().execute();
		}
		
		public class SetBackground extends AsyncTask<Void, Void, Integer> {	

			@Override
			protected Integer doInBackground(Void... params) {
				
				try {
					// The sleep sets how long the result colour stays visible before the gradient
					// returns.
					Thread.sleep(800);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				// The background is changed through the fragment's handler, because doInBackground
				// runs off the UI thread, and the fragment may have left its activity by now.
				handler.post(new Runnable() {

					public void run() {
						
						tableLayout.setBackgroundResource( R.xml.backgroundgradient );
					}
				});
				
				return null;
			}	
		}
	}

	

	@Override
	public void onClick(View v) {

	}
	
	@Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // An item was selected. You can retrieve the selected item using
        // parent.getItemAtPosition(pos)
		if (parent.equals(spinner))
		{
			// Each known fixture name picks its mode list and typehack; the list is read from
			// resources each time.
			String selecteditem =(String) parent.getItemAtPosition(position);
			if(selecteditem.equals("P5 - W")){
				typehack = 0;
				ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.P5_W_modes,	  				
		  					android.R.layout.simple_spinner_dropdown_item);
		  		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		  		spinner_mode.setAdapter(adapter);
			}
			
			else if (selecteditem.equals("P5")){
				typehack = 0;
				ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.P5_modes,	
		  				
		  				android.R.layout.simple_spinner_dropdown_item);
		  		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		  		spinner_mode.setAdapter(adapter);		
			}
			
			else if (selecteditem.equals("P5 - TW")){
				typehack = 0;
				ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.P5_TW_modes,	
		  				
		  				android.R.layout.simple_spinner_dropdown_item);
		  		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		  		spinner_mode.setAdapter(adapter);
			}
			
			else if (selecteditem.equals("G-SPOT")){
				// With typehack -1, the first G-SPOT mode gives mode 0, so the tag's own mode byte
				// is kept; the third gives mode 2.
				typehack = -1;
				ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.G_SPOT_modes,	
		  				
		  				android.R.layout.simple_spinner_dropdown_item);
		  		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		  		spinner_mode.setAdapter(adapter);
			}
			
			else if (selecteditem.equals("G-Profile")){
				typehack = -1;
				ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.G_Profile_modes,	
		  				
		  				android.R.layout.simple_spinner_dropdown_item);
		  		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		  		spinner_mode.setAdapter(adapter);
			}
			else if (selecteditem.equals("Q7")){
				typehack = 0;
				ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.Q7_modes,	
		  				
		  				android.R.layout.simple_spinner_dropdown_item);
		  		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		  		spinner_mode.setAdapter(adapter);
			}
			
			else if (selecteditem.equals("Q7 - W")){
				typehack = 0;
				ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.Q7_W_modes,	
		  				
		  				android.R.layout.simple_spinner_dropdown_item);
		  		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		  		spinner_mode.setAdapter(adapter);
			}
			
			else if (selecteditem.equals("Six Pack")){
				typehack = 0;
				ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.SixPack_modes,	
		  				
		  			android.R.layout.simple_spinner_dropdown_item);
		  		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		  		spinner_mode.setAdapter(adapter);
			}
			
			else
			{
			// An unknown fixture clears the mode list and resets the size to 1, but mode keeps its
			// last value.
			spinner_mode.setAdapter(null);
			Size.setText(Integer.toString(1));
			}
		}
		
		else if (parent.equals(spinner_mode))
		{
			String selecteditem =(String) parent.getItemAtPosition(position);
			// For example, position 0 on a P5 list gives mode 1, while the same position on a
			// G-SPOT list gives 0.
			mode = position+1+typehack;
			
			if (selecteditem.startsWith ("1ch")){
				size = 1;			
			}			
						
			else if (selecteditem.startsWith ("2ch")){
				size = 2;				
			}
			
			else if (selecteditem.startsWith ("3ch")){
				size = 3;				
			}
			
			else if (selecteditem.startsWith ("4ch")){
				size = 4;				
			}
			
			else if (selecteditem.startsWith ("5ch")){
				size = 5;				
			}
			
			else if (selecteditem.startsWith ("6ch")){
				size = 6;				
			}
			
			else if (selecteditem.startsWith ("7ch")){
				size = 7;				
			}
			
			else if (selecteditem.startsWith ("8ch")){
				size = 8;				
			}
			
			else if (selecteditem.startsWith ("9ch")){
				size = 9;				
			}
			
			else if (selecteditem.startsWith ("10ch")){
				size = 10;				
			}
			
			else if (selecteditem.startsWith ("24ch")){
				size = 24;				
			}
			
			else if (selecteditem.startsWith ("30ch")){
				size = 30;				
			}	
			else if (selecteditem.startsWith ("31ch")){
				size = 31;				
			}
			else if (selecteditem.startsWith ("46ch")){
				size = 46;				
			}
			else
				size = 0;
			
			if (size>0)
			{				  
			  // The watcher parses the shown size again, so size ends with the same value.
			  Size.setText(Integer.toString(size));
			}
			
			else
			  Size.setText(Integer.toString(1));
		}
		
		
		
    }

	@Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Another interface callback
    }
}
