/*
 * Lets the user edit a list of colour scenes (red, green, blue and white levels plus fade and
 * scene times) and write them as a sequence to an NfcV tag. The four seek bars are the live editor
 * for the current scene. SetCurrentSceneValuesToUIValues copies the controls into
 * scenes.get(currentScene), and setUIValuesToCurrentScene copies the other way, so each navigation
 * step saves before it moves the index and loads after. Pager calls UploadSequence when a tag is
 * seen while this page is shown. UploadData saves the on-screen edits on the UI thread, then in
 * the background checks the tag's product name, writes the serialized sequence at the slot picked
 * by the radio buttons, and updates the tag's startup and header blocks.
 */
package com.velvevia.nfcapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.nfc.tech.NfcV;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class Page3Fragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	Button bt_AddScene, bt_Back, bt_forward, bt_trashScene;
	RadioButton rd_Slot1, rd_Slot2, rd_Slot3;
	CheckBox cb_startup;
	SeekBar SeekRed, SeekGreen, SeekBlue, SeekWhite;
	View color_view;
	EditText tx_FadeTime, tx_SceneTime, tx_RValue;
	TextView tx_SceneNumber, tx_GValue, tx_BValue, tx_WValue;
	/**
	 * Scenes being edited, also read by the upload task. onClick keeps the list between 1 and 24
	 * entries: adding stops at 24, and trashing the only scene replaces it with an empty one.
	 */
	List<scene> scenes;
	/**
	 * currentScene is the index into scenes of the scene shown in the controls; each change to it
	 * in onClick is checked against the list bounds.
	 */
	int currentScene = 0, color = 0xFF0000FF;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v3 = inflater.inflate(R.layout.page3, null);
		
		// Starts with four scenes: pure red, green, blue and white, each with fade time 1 and
		// scene time 2. A view made again for the same fragment keeps the scenes it had.
		if (scenes == null) {
			scenes = new ArrayList<scene>();
			scenes.add(new scene(1, 2, 255,0,0,0));
			scenes.add(new scene(1, 2, 0,255,0,0));
			scenes.add(new scene(1, 2, 0,0,255,0));
			scenes.add(new scene(1, 2, 0,0,0,255));
		}
		
		bt_AddScene = (Button)v3.findViewById(R.id.bt_AddScene);
		bt_AddScene.setOnClickListener(this);
		bt_Back = (Button)v3.findViewById(R.id.bt_BackScene);
		bt_Back.setOnClickListener(this);
		bt_forward = (Button)v3.findViewById(R.id.bt_forwardScene);
		bt_forward.setOnClickListener(this);
		bt_trashScene = (Button)v3.findViewById(R.id.bt_Trash);
		bt_trashScene.setOnClickListener(this);
		rd_Slot1 = (RadioButton)v3.findViewById(R.id.radiobt_AddScene);
		rd_Slot2 = (RadioButton)v3.findViewById(R.id.radiobt_BackScene);
		rd_Slot3 = (RadioButton)v3.findViewById(R.id.radioButton3);
		cb_startup =(CheckBox)v3.findViewById(R.id.checkBox_startup);
		color_view = v3.findViewById(R.id.view1);
		tx_SceneNumber = (TextView)v3.findViewById(R.id.textViewSceneNumber);
		tx_FadeTime = (EditText)v3.findViewById(R.id.editTextFadeTime);
		tx_SceneTime = (EditText)v3.findViewById(R.id.editText_SceneTime);
		SeekRed = (SeekBar)v3.findViewById(R.id.seek_Red);
		SeekGreen = (SeekBar)v3.findViewById(R.id.seekGreen);
		SeekBlue = (SeekBar)v3.findViewById(R.id.seekBlue);
		SeekWhite = (SeekBar)v3.findViewById(R.id.seekWhite);
		SeekRed.setOnSeekBarChangeListener(this);
		SeekGreen.setOnSeekBarChangeListener(this);
		SeekBlue.setOnSeekBarChangeListener(this);
		SeekWhite.setOnSeekBarChangeListener(this);
		
		tx_RValue = (EditText)v3.findViewById(R.id.textRValue);
		
		// On the keyboard's Done action the typed red value is pushed to its seek bar, and an
		// empty field counts as 0. When the progress changes this fires onProgressChanged, which
		// recolours the preview and rewrites all four value fields. Returning false lets the
		// default Done handling still run.
		tx_RValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE){
					if (!tx_RValue.getText().toString().isEmpty())
						SeekRed.setProgress(Integer.parseInt(tx_RValue.getText().toString()));
					else
						SeekRed.setProgress(0);
				}
					return false;
			}
		});
		
		// The green, blue and white fields are looked up as TextView but are handled exactly like
		// the red one.
		tx_GValue =  (TextView)v3.findViewById(R.id.textGValue);
			
		tx_GValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE){
					if (!tx_GValue.getText().toString().isEmpty())
						SeekGreen.setProgress(Integer.parseInt(tx_GValue.getText().toString()));
					else
						SeekGreen.setProgress(0);
				}
					
					return false;
			}
		});
		
		tx_BValue =  (TextView)v3.findViewById(R.id.textBValue);
		
		tx_BValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE){
					if (!tx_BValue.getText().toString().isEmpty())
						SeekBlue.setProgress(Integer.parseInt(tx_BValue.getText().toString()));
					else
						SeekBlue.setProgress(0);
				}
					return false;
			}
		});
		
		tx_WValue =  (TextView)v3.findViewById(R.id.textWValue);
		
		tx_WValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE){
					if (!tx_WValue.getText().toString().isEmpty())
						SeekWhite.setProgress(Integer.parseInt(tx_WValue.getText().toString()));
					else
						SeekWhite.setProgress(0);
				}
					return false;
			}
		});
		
		// Loading the current scene into the seek bars also refreshes the preview and value
		// fields, through onProgressChanged, for any bar whose value changes.
		setUIValuesToCurrentScene();
		tx_SceneNumber.setText(Integer.toString(currentScene+1)+" of " +  Integer.toString(scenes.size()));
		
		return v3;
	}
	@Override
	public void onClick(View v) {
		// Adding saves the current scene's edits, then appends a black scene and jumps to it. The
		// new scene copies the fade and scene times that were stored before this save, so times
		// typed but not yet saved are not carried over. Example: with 4 scenes, the new one is
		// index 4 and is shown as "5 of 5".
		if (v == bt_AddScene && scenes.size() < 24) {
			
			int fadetime = scenes.get(currentScene).fadeTime;
			int scenetime = scenes.get(currentScene).sceneTime;
			
			SetCurrentSceneValuesToUIValues();
			scenes.add(new scene(fadetime, scenetime));
			currentScene = scenes.size()-1;
			setUIValuesToCurrentScene();
			tx_SceneNumber.setText(Integer.toString(currentScene+1)+" of " +  Integer.toString(scenes.size()));
		}
		// Back and forward both save the current scene before moving. At either end the index
		// stays put and the same scene is simply reloaded.
		if (v == bt_Back) {
			SetCurrentSceneValuesToUIValues();
			if (currentScene != 0)
				currentScene--;
			
			setUIValuesToCurrentScene();
			tx_SceneNumber.setText(Integer.toString(currentScene+1)+" of " +  Integer.toString(scenes.size()));
			
		}
		if (v == bt_forward) {
			SetCurrentSceneValuesToUIValues();
			if (currentScene + 1 != scenes.size() )
				currentScene++;
			
			
			setUIValuesToCurrentScene();
			tx_SceneNumber.setText(Integer.toString(currentScene+1)+" of " +  Integer.toString(scenes.size()));
			
		}
		// Trash removes the scene without saving its edits. Removing a later scene steps back one,
		// so trashing index 2 of 4 shows index 1 as "2 of 3". Removing index 0 keeps index 0,
		// which now holds the next scene. A lone scene is replaced with an all-zero one, so the
		// list never becomes empty.
		if (v == bt_trashScene) {
			if (currentScene != 0) {
				scenes.remove(currentScene);
				currentScene--;
				setUIValuesToCurrentScene();
				tx_SceneNumber.setText(Integer.toString(currentScene+1)+" of " +  Integer.toString(scenes.size()));	
			}
			else if (currentScene == 0 && scenes.size() >1) {
				scenes.remove(currentScene);
				setUIValuesToCurrentScene();
				tx_SceneNumber.setText(Integer.toString(currentScene+1)+" of " +  Integer.toString(scenes.size()));
			}
			else if (currentScene == 0 && scenes.size() == 1) {
				scenes.remove(currentScene);
				scenes.add(new scene());
				setUIValuesToCurrentScene();
				tx_SceneNumber.setText(Integer.toString(currentScene+1)+" of " +  Integer.toString(scenes.size()));
			}
			
		}
	}
	
	/**
	 * Each setProgress that changes a bar fires onProgressChanged, so the preview and value fields
	 * follow the loaded scene; the time fields are set last.
	 */
	public void setUIValuesToCurrentScene() {
		SeekRed.setProgress(scenes.get(currentScene).R);
		SeekGreen.setProgress(scenes.get(currentScene).G);
		SeekBlue.setProgress(scenes.get(currentScene).B);
		SeekWhite.setProgress(scenes.get(currentScene).W);
		tx_FadeTime.setText(Integer.toString(scenes.get(currentScene).fadeTime));
		tx_SceneTime.setText(Integer.toString(scenes.get(currentScene).sceneTime));
	}
	/**
	 * Parses the time fields as integers; an empty field counts as 0, like an empty colour field.
	 */
	void SetCurrentSceneValuesToUIValues() {
		// Colours come from the seek bars, not from the value fields, so a typed number that was
		// not confirmed with Done is not stored.
		scenes.get(currentScene).R = SeekRed.getProgress();
		scenes.get(currentScene).G = SeekGreen.getProgress();
		scenes.get(currentScene).B = SeekBlue.getProgress();
		scenes.get(currentScene).W = SeekWhite.getProgress();
		scenes.get(currentScene).fadeTime = tx_FadeTime.getText().toString().isEmpty() ? 0 : Integer.parseInt( tx_FadeTime.getText().toString());
		scenes.get(currentScene).sceneTime = tx_SceneTime.getText().toString().isEmpty() ? 0 : Integer.parseInt(tx_SceneTime.getText().toString());
	}
	/**
	 * Redraws the preview from all four bars, not just the one that moved. White lowers the
	 * preview's alpha to 255 - W/2 using integer division, so W = 255 gives 128 and W = 1 gives
	 * 255. All four value fields are then rewritten, which replaces any unconfirmed typing.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (SeekWhite.getProgress() == 0) {
			color_view.setBackgroundColor(Color.argb(255, SeekRed.getProgress(), SeekGreen.getProgress(), SeekBlue.getProgress()));
		} else {
			color_view.setBackgroundColor(Color.argb(255 - (SeekWhite.getProgress()/2), SeekRed.getProgress(), SeekGreen.getProgress(), SeekBlue.getProgress()));
		}
		tx_RValue.setText(Integer.toString(SeekRed.getProgress()));
		tx_GValue.setText(Integer.toString(SeekGreen.getProgress()));
		tx_BValue.setText(Integer.toString(SeekBlue.getProgress()));
		tx_WValue.setText(Integer.toString(SeekWhite.getProgress()));
	}
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
	
	/**
	 * Each call starts a new UploadData task for the given tag.
	 */
	void UploadSequence (NfcV tag) {
		new UploadData().execute(tag);
	}
	public class UploadData extends AsyncTask<NfcV, Void, Integer> {
        /**
         * Built when the task object is created, which Pager does from onNewIntent on the UI
         * thread, using this fragment's activity.
         */
        private ProgressDialog dialog = new ProgressDialog(getActivity());
        /**
         * Bound to the thread that creates the task, so doInBackground can post the
         * unsupported-product alert back to the UI.
         */
        Handler mHandler = new Handler();
        NfcV mTag;
        byte data[];
        @Override
        protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the scene on screen is saved into
			// scenes before the list is serialized.
			SetCurrentSceneValuesToUIValues();
            dialog.setMessage("Writing memory");
            dialog.show();  
        }
        @Override
		protected Integer doInBackground(NfcV... params) {
            mTag = params[0];            
            // fout stays 0, and onPostExecute only dismisses the dialog.
            int fout = 0;
            // The product name comes from 20 blocks read from block address 0 with retries. It
            // decides below whether the sequence is written or an alert naming the product is
            // posted to the UI thread.
            byte[] tmpdata = NfcVHelper.ReadMultipleBlocksWithRetry(new byte[]{0x00, 0x00}, 20, mTag);
            final String productName = 	NfcVHelper.getProductNameNew(tmpdata);
            if(    productName != "SGM P-5"
            	&& productName != "SGM Q-7") {
            	mHandler.post(new Runnable() {         
                    public void run() {
                    	AlertDialog.Builder NFCAlert = new AlertDialog.Builder(getActivity());
                		NFCAlert.setTitle("This product is not supported for sequence, " + productName );
                		NFCAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                			public void onClick(DialogInterface dlg, int which) {
                				dlg.dismiss();
                			}
                		});
                		NFCAlert.show();
                    }
                });
            } else {
            
           try {
        	   // The sequence shares the fragment's scenes list; its bytes are each scene's
        	   // 25-byte record followed by one empty record.
        	   sequnce seq = new sequnce();
        	   seq.scenes = scenes;
        	   
        	   // The three slot checks are independent, so the sequence is written at the start
        	   // block of each checked slot.
        	   if (rd_Slot1.isChecked())
        		   NfcVHelper.SendWriteMultipleBlockCommand(256,seq.toByteArray(), mTag);
        	    if (rd_Slot2.isChecked()) {
        	    	
        	    	// Slot 2 puts two zero bytes in front of the sequence, so with 4 scenes the
        	    	// 125-byte sequence becomes 127 bytes written from block 407.
        	    	byte [] data = new byte[seq.toByteArray().length + 2];
        	    	data[0] = 0;
        	    	data[1] = 0;
        	    	System.arraycopy(seq.toByteArray(), 0, data, 2, seq.toByteArray().length);
        	    	
        	    	NfcVHelper.SendWriteMultipleBlockCommand(407, data, mTag);
        	    }
        	    if (rd_Slot3.isChecked())
        	    	NfcVHelper.SendWriteMultipleBlockCommand(559, seq.toByteArray(), mTag);
        	    if (cb_startup.isChecked()) {
        	    	// Block 0x31 is rewritten with the read bytes at indices 1 to 3 followed by
        	    	// 0x03. Block 0x32 then gets 0x00, 0x01 or 0x02 in its first byte, chosen by
        	    	// the slot, while keeping read bytes 2 to 4.
        	    	data = NfcVHelper.ReadSingleBlock(new byte[] {0x00,0x31}, mTag);
        	    	NfcVHelper.writeSingleBlock(new byte[] {0x00,0x31}, new byte[] {data[1],data[2],data[3],0x03}, mTag);
        	    	data = NfcVHelper.ReadSingleBlock(new byte[] {0x00, 0x32}, mTag);
        	    	if (rd_Slot1.isChecked()) {
        	    		NfcVHelper.writeSingleBlock(new byte[] {0x00,0x32}, new byte[] {0x00,data[2],data[3],data[4]}, mTag);
        	    	}
        	    	if (rd_Slot2.isChecked())
        	    		NfcVHelper.writeSingleBlock(new byte[] {0x00,0x32}, new byte[] {0x01,data[2],data[3],data[4]}, mTag);
        	    	if (rd_Slot3.isChecked())
        	    		NfcVHelper.writeSingleBlock(new byte[] {0x00,0x32}, new byte[] {0x02,data[2],data[3],data[4]}, mTag);
        	    	
        	    	
        	    	// Copying read bytes 1 to 4 and then overwriting the first gives {0x03,
        	    	// data[2], data[3], data[4]}, which is written at block 0.
        	    	data = NfcVHelper.ReadSingleBlock(new byte[] {0x00,0x00}, mTag);
        	    	byte[] newData = new byte[4];
        	    	System.arraycopy(data, 1, newData, 0, 4);
        	    	newData[0] = 0x03;
        	    	NfcVHelper.SendWriteMultipleBlockCommand(0,newData, mTag);
        	    
        	    	
        	    	
        	    	
        	    } else {
        	    	// Without startup, block 0 is rewritten the same way but with 0x02 as its
        	    	// first byte.
        	    	data = NfcVHelper.ReadSingleBlock(new byte[] {0x00,0x00}, mTag);
        	    	
        	    	byte[] newData = new byte[4];
        	    	System.arraycopy(data, 1, newData, 0, 4);
        	    	newData[0] = 0x02;
        	    	NfcVHelper.SendWriteMultipleBlockCommand(0,newData, mTag);
        	    }
            } catch (Exception e) {
				e.printStackTrace();
			}
            
          }
			return fout;
		}
        /**
         * Runs on the UI thread after the writes or the product check, closing the dialog opened
         * in onPreExecute.
         */
        protected void onPostExecute(Integer result) {
            dialog.dismiss();
            
            
        }
    }
}
