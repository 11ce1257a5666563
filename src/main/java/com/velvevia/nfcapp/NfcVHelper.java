/*
 * Static helpers that read and write an ISO 15693 (NfcV) tag's memory as 4-byte blocks and decode
 * fixture settings from it. There are two decoding paths. Methods that take an NfcV read only the
 * blocks they need from the tag. The *New methods take the array from ReadAllMemory, in which the
 * dump index is block × 4 + offset and each reply's flags byte is already stripped. Each block
 * read or write reopens the tag connection around its single transceive. Most read paths catch I/O
 * errors and report them through fallback values: 0, "Unknown", 0x3F filler bytes or a 0xFF status
 * byte.
 */
package com.velvevia.nfcapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.tech.NfcV;
import android.util.Log;

import java.io.IOException;

public class NfcVHelper 
{
	/**
	 * Byte offsets within a block's 4 data bytes, counted after the reply's flags byte. Combined
	 * with the block numbers below they give the dump positions used by the *New methods, e.g. DMX
	 * block 0 offset 1 → data[1], running hours block 0x0B offset 0 → 11 × 4 = data[44].
	 */
	public static final int PRODUCT_NAME_OFFSET			=	0x0000;
	public static final int DMX_ADDRESS_OFFSET 			= 	0x0001;
	public static final int LABEL_OFFSET 				= 	0x0002;
	public static final int OPERATION_MODE_OFFSET 		= 	0x0003;
	public static final int RUNNING_HOURS_OFFSET 		= 	0x0000;
	public static final int SERIAL_NUMBER_OFFSET 		= 	0x0000;
	
	/**
	 * Block numbers (the low address byte) where each field starts; the label and serial number
	 * span several blocks, read 9 and 4 at a time.
	 */
	public static final byte PRODUCT_NAME_BLOCK 		= 	0x02;
	public static final byte LABEL_BLOCK 				= 	0x02;
	public static final byte RUNNING_HOURS_BLOCK 		= 	0x0B;
	public static final byte OPERATION_MODE_BLOCK 		= 	0x00;
	public static final byte DMX_ADDRESS_BLOCK 			= 	0x00;
	public static final byte SERIAL_NUMBER_BLOCK 		= 	0x0F;
	/**
	 * Number of blocks ReadAllMemory fetches from block 0: 30 × 4 = 120 data bytes plus one
	 * trailing status byte.
	 */
	public static final int BLOCKS_TO_READ 				= 	0x1E;
	
	
	/**
	 * Renders each byte as two lowercase hex digits plus a space, adding 256 to negative bytes to
	 * get their unsigned value; e.g. {0x05, (byte)0xAB} gives "05 ab ", and an empty array gives
	 * "".
	 */
	public static String ConvertHexByteArrayToString(byte[] ByteArrayToConvert)
	{
		String ConvertedByte="";
		for(int i=0;i<ByteArrayToConvert.length;i++)
		{		
			if(ByteArrayToConvert[i]<0)
				ConvertedByte+=Integer.toString(ByteArrayToConvert[i]+256,16)+" ";
			else if (ByteArrayToConvert[i]<=0x0F)
				ConvertedByte+="0"+Integer.toString(ByteArrayToConvert[i],16)+" ";
			else
				ConvertedByte+=Integer.toString(ByteArrayToConvert[i],16)+" ";
		}
		return ConvertedByte;
	}
	
	/**
	 * Encodes with the platform default charset and replaces each byte outside 32..252, other than
	 * tab, LF and CR, with a space. It then decodes with the same charset, and null returns null.
	 * Zero padding from the tag thus becomes spaces, which getLabelNew trims.
	 */
	private static String removeNonUtf8CompliantCharacters( final String inString ) {
	    if (null == inString ) return null;
	    byte[] byteArr = inString.getBytes();
	    for ( int i=0; i < byteArr.length; i++ ) {
	    	int ch= byteArr[i] & 0xFF;
	    	// remove any characters outside the valid UTF-8 range as well as 
	        //  all control characters
	        //  except tabs and new lines
	        if ( !( (ch > 31 && ch < 253 ) || ch=='\t' || ch=='\n' || ch=='\r' ) ) {
	            byteArr[i]=' ';
	        }
	    }
	    return new String( byteArr );
	}
	
	/**
	 * Widens a signed byte to 0..255, e.g. (byte)0xFF gives 255 instead of -1; the multi-byte
	 * decoders rely on this before shifting.
	 */
	public static int unsignedByteToInt(byte b) {
	    return b & 0xFF;
	}
	
	/**
	 * Derives a type code from dump bytes 60 and 61, the first two serial-number bytes read by
	 * getSerialNumberNew, compared against ASCII digit codes. So "08" yields 7 and "30" yields
	 * 0x4D, while "02" and "27" both yield 1. An unmatched pair returns 0, and arrays shorter than
	 * 62 bytes throw.
	 */
	public static int getFixtureType(byte[] data)
	{
		byte fix_h = data[60];
		byte fix_l = data[61];
		return fix_h == 0x30 && fix_l == 0x38 ? 0x07 : fix_h == 0x30 && fix_l == 0x32 ? 0x01 : fix_h == 0x30 && fix_l == 0x39 ? 0x02 : fix_h == 0x31 && fix_l == 0x33 ? 0x04 : fix_h == 0x31 && fix_l == 0x34 ? 0x05 : fix_h == 0x31 && fix_l == 0x35 ? 0x03 : fix_h == 0x32 && fix_l == 0x37 ? 0x01 : fix_h == 0x32 && fix_l == 0x38 ? 0x03 : fix_h == 0x32 && fix_l == 0x39 ? 0x05 : fix_h == 0x33 && fix_l == 0x30 ? 0x4D : fix_h == 0x33 && fix_l == 0x31 ? 0x06 : fix_h == 0x31 && fix_l == 0x39 ? 0x0A : fix_h == 0x35 && fix_l == 0x39 ? 0x0B : 0x00;
	}
	
	/**
	 * Maps the getFixtureType code to a display name. Code 0 and codes without a case give
	 * "Unknown", and the catch turns a too-short array, such as ReadMultipleBlocksWithRetry's
	 * one-byte failure result, into "Unknown" too. getMode compares against these exact strings,
	 * so renaming one changes which mode table is chosen.
	 */
	public static String getProductNameNew(byte[] data)
	{
		String ProductName = "Unknown";
		try {
			int type=getFixtureType(data);
			switch (type) {
			case 1: {
				ProductName = "SGM P-5";
				break;
			}
			case 2: {
				ProductName = "SGM Q-7 Legacy";
				break;
			}
			case 3: {
				ProductName = "SGM P-5 White";
				break;
			}
			case 4: {
				ProductName = "SGM Q-7 White Legacy";
				break;
			}
			case 5: {
				ProductName = "SGM P-5 Tunable White";
				break;
			}
			case 6: {
				ProductName = "SGM Q-7 White";
				break;
			}
			case 7: {
				ProductName = "SGM SP-6";
				break;
			}
			case 10: {
				ProductName = "SGM G-SPOT";
				break;
			}
			case 11: {
				ProductName = "SGM G-Profile";
				break;
			}
			case 0x0004D: {
				ProductName = "SGM Q-7";
				break;
			}
			default:
				ProductName = "Unknown";
				break;
				
				
			}
			
		} catch (Exception e1) {
			ProductName = "Unknown";
	
		}
		return ProductName;
	}

	/**
	 * Picks a mode table by the product-name text and looks up getOperationModeNew's value in it.
	 * A mode number without a case, or a product without a table, yields the number in decimal,
	 * e.g. mode 9 → "9". Only the name lookup is guarded, so a dump shorter than 4 bytes throws
	 * from getOperationModeNew.
	 */
	public static String getMode(byte[] data)
	{
		
		String retvalue="";
		
		
		String prodname=getProductNameNew(data);
		if(prodname.equals("SGM G-SPOT") ){
			
			switch(getOperationModeNew(data))
			{
			case 0:
				retvalue="Standard 24ch";
				break;
			case 1:
				retvalue="Extended 30ch";
				break;
			default:
				retvalue=Integer.toString(getOperationModeNew(data));
			}
			
		}
		else if(prodname.equals("SGM G-Profile") ){
			
			switch(getOperationModeNew(data))
			{
			case 0:
				retvalue="Standard 31ch";
				break;
			case 1:
				retvalue="Extended 46ch";
				break;
			default:
				retvalue=Integer.toString(getOperationModeNew(data));
			}
			
		}
		else if(prodname.equals("SGM P5") | prodname.equals("SGM P-5") ){
			
			switch(getOperationModeNew(data))
			{
			case 0:
				retvalue="None";
				break;
			case 1:
				retvalue="8 ch. 16 Bit RGBW";
				break;
			case 2:
				retvalue="6 Channel";
				break;
			case 3:
				retvalue="3 Channel RGB";
				break;
			case 4:
				retvalue="4 Channel RGBW";
				break;
			case 5:
				retvalue="9ch Dim 16bit";
				break;
			case 6:
				retvalue="10ch 16bit";
				break;
			default:
				retvalue=Integer.toString(getOperationModeNew(data));
			}
			
		}
		else if(prodname.equals("SGM SP-6")  | prodname.equals("SGM SIX PACK")){
			
			switch(getOperationModeNew(data))
			{
			case 0:
				retvalue="None";
				break;
			case 1:
				retvalue="28-CH";
				break;
			case 2:
				retvalue="24-CH RGBA";
				break;
			case 3:
				retvalue="48 CH 16 Bit";
				break;
			case 4:
				retvalue="7-CH";
				break;
			case 5:
				retvalue="6-CH DIM";
				break;
			case 6:
				retvalue="18ch RGB";
				break;
			case 7:
				retvalue="22ch RGB";
				break;
			case 8:
				retvalue="53ch Extended RGBA";
				break;
			default:
				retvalue=Integer.toString(getOperationModeNew(data));
			}
			
		}
		else if(prodname.equals("SGM Q-7")){
			
			switch(getOperationModeNew(data))
			{
			case 0:
				retvalue="None";
				break;
			case 1:
				retvalue="6ch mode";
				break;
			case 2:
				retvalue="8ch XC-5 emulation";
				break;
			case 3:
				retvalue="4ch RGBW";
				break;
			case 4:
				retvalue="3ch RGB";
				break;
		
			default:
				retvalue=Integer.toString(getOperationModeNew(data));
			}
			
		}
		else if(prodname.equals("SGM P-5 White")){
			
			switch(getOperationModeNew(data))
			{
			case 0:
				retvalue="None";
				break;
			case 1:
				retvalue="2 Channel 16 Bit";
				break;
			case 2:
				retvalue="1 Channel";
				break;
			case 3:
				retvalue="2 Channel";
				break;
			default:
				retvalue=Integer.toString(getOperationModeNew(data));
			}
			
		}
		else if(prodname.equals("SGM Q-7 White")){
			
			switch(getOperationModeNew(data))
			{
			case 0:
				retvalue="None";
				break;
			case 1:
				retvalue="6ch mode";
				break;
			case 2:
				retvalue="8ch X-5 emulation";
				break;
			case 3:
				retvalue="4ch Pixel";
				break;
			case 4:
				retvalue="4ch Strobe";
				break;
			case 5:
				retvalue="1ch strobe";
				break;
			default:
				retvalue=Integer.toString(getOperationModeNew(data));
			}
			
		}
		else if(prodname.equals("SGM P-5 Tunable White")){
			
			switch(getOperationModeNew(data))
			{
			case 0:
				retvalue="None";
				break;
			case 1:
				retvalue="8 Channel 16 Bit";
				break;
			case 2:
				retvalue="6 Channel";
				break;
			case 3:
				retvalue="4 Channel";
				break;
			case 4:
				retvalue="2 Channel";
				break;
			default:
				retvalue=Integer.toString(getOperationModeNew(data));
			}
			
		}
		else{ retvalue=Integer.toString(getOperationModeNew(data));
		
		}
		
		return retvalue;
		
	}
	
	/**
	 * Reads block 2 and takes its first two data bytes as a little-endian value; output[0] is
	 * the response flags byte, not data.
	 */
	public static String getProductName(NfcV mTag)
	{
		byte[] output; 
		int result = 0;
		String ProductName = "Unknown";
			try {
				output = NfcVHelper.ReadSingleBlock( new byte[]{ 0x00, 0x02 }, mTag);
				byte fixtureType_Low, fixtureType_High;
				fixtureType_Low=output[1+PRODUCT_NAME_OFFSET];
				fixtureType_High=output[2+PRODUCT_NAME_OFFSET];
				result+=NfcVHelper.unsignedByteToInt(fixtureType_Low)<<0;
				result+=NfcVHelper.unsignedByteToInt(fixtureType_High)<<8;
				
				// Value 1 maps to "Unknown" like the default, so only 4 to 7 give a name; a
				// one-byte failure reply makes output[1] throw into the catch.
				switch(result)
				{
					case 1:
					{
						ProductName = "Unknown";
						break;
					}
					case 4:
					{
						ProductName = "P-5";
						break;
					}
					case 5:
					{
						ProductName = "MP-5";
						break;
					}
					case 6:
					{
						ProductName = "Q-7";
						break;
					}
					case 7:
					{
						ProductName = "Six pack";
						break;
					}
					default:
						ProductName = "Unknown";
						break;
				}
			} catch (Exception e1) {
				ProductName = "Unknown";

			}
			return ProductName;
	}
	
	/**
	 * Parses dump bytes 1 (low) and 2 (high), e.g. 0x2C, 0x01 → 300. The logging loop touches the
	 * first 120 bytes before parsing, so any shorter array throws inside the try and returns 0.
	 */
	public static int getDMXaddressNew(byte[] data)
	{
		int result = 0;
		try {
			for(int i=0;i<120;i++)
			{
				Log.i("Data "+ Integer.toString(i)+" :" , UnicodeFormatter.byteToHex(data[i]));
			}
			
			byte DMX_address_Low, DMX_address_High;
			DMX_address_Low=data[1];
			DMX_address_High=data[2];
			result+=NfcVHelper.unsignedByteToInt(DMX_address_Low)<<0;
			result+=NfcVHelper.unsignedByteToInt(DMX_address_High)<<8;
		} catch (Exception e1) {


		}
		return result;
	}
	
	/**
	 * The address bytes sit at output[2] and output[3] because output[0] is the flags byte and the
	 * offset is 1; any failure, including a short reply, returns 0.
	 */
	public static int getDMXaddress(NfcV mTag)
	{
		int result = 0;
		try {
			byte[] output; 
			output = NfcVHelper.ReadSingleBlock(new byte[]{ 0x00, DMX_ADDRESS_BLOCK }, mTag);

			byte DMX_address_Low, DMX_address_High;
			DMX_address_Low=output[1+DMX_ADDRESS_OFFSET];
			DMX_address_High=output[2+DMX_ADDRESS_OFFSET];
			result+=NfcVHelper.unsignedByteToInt(DMX_address_Low)<<0;
			result+=NfcVHelper.unsignedByteToInt(DMX_address_High)<<8;
		} catch (Exception e1) {


		}
		return result;
	}
	/**
	 * Assembles dump bytes 44..47 little-endian and returns the total divided by 60 with integer
	 * division, e.g. 20 1C 00 00 → 7200 → 120; getRunningHours returns the undivided value. A top
	 * byte of 0x80 or more makes the int negative, and arrays shorter than 48 bytes throw.
	 */
	public static int getRunningHoursNew(byte[] data)
	{
		int result = 0;
		byte RunningHours_0, RunningHours_1, RunningHours_2, RunningHours_3;
		RunningHours_0=data[44];
		RunningHours_1=data[45];
		RunningHours_2=data[46];
		RunningHours_3=data[47];
		result+=NfcVHelper.unsignedByteToInt(RunningHours_0)<<0;
		result+=NfcVHelper.unsignedByteToInt(RunningHours_1)<<8;
		result+=NfcVHelper.unsignedByteToInt(RunningHours_2)<<16;
		result+=NfcVHelper.unsignedByteToInt(RunningHours_3)<<24;
		return result/60;
	}
	/**
	 * Same little-endian assembly from one read of block 0x0B, skipping output[0]; it returns 0 if
	 * the read or indexing fails.
	 */
	public static int getRunningHours(NfcV mTag)
	{
		int result = 0;
		try {
			byte[] output; 
			output = NfcVHelper.ReadSingleBlock(new byte[]{ 0x00, RUNNING_HOURS_BLOCK }, mTag);
			byte RunningHours_0, RunningHours_1, RunningHours_2, RunningHours_3;
			RunningHours_0=output[1+RUNNING_HOURS_OFFSET];
			RunningHours_1=output[2+RUNNING_HOURS_OFFSET];
			RunningHours_2=output[3+RUNNING_HOURS_OFFSET];
			RunningHours_3=output[4+RUNNING_HOURS_OFFSET];
			result+=NfcVHelper.unsignedByteToInt(RunningHours_0)<<0;
			result+=NfcVHelper.unsignedByteToInt(RunningHours_1)<<8;
			result+=NfcVHelper.unsignedByteToInt(RunningHours_2)<<16;
			result+=NfcVHelper.unsignedByteToInt(RunningHours_3)<<24;
		} catch (Exception e1) {


		}
		return result;
		
			
		
	}

	/**
	 * Returns dump byte 3 (block 0, offset 3) as 0..255; arrays shorter than 4 bytes throw.
	 */
	public static int getOperationModeNew(byte[] data)
	{
		int result = 0;
		byte Operation_Mode;
		Operation_Mode=data[3];
		result+=NfcVHelper.unsignedByteToInt(Operation_Mode)<<0;
		return result;
	}
	
	/**
	 * Returns output[4] of block 0; any failure returns 0, so a failed read looks the same as mode
	 * 0.
	 */
	public static int getOperationMode(NfcV mTag)
	{
		int result = 0;
		try {
			byte[] output; 
			output = NfcVHelper.ReadSingleBlock(new byte[]{ 0x00, OPERATION_MODE_BLOCK }, mTag);
			byte Operation_Mode;
			Operation_Mode=output[1+OPERATION_MODE_OFFSET];
			result+=NfcVHelper.unsignedByteToInt(Operation_Mode)<<0;
		} catch (Exception e1) {

		}
		return result;
		
	}
	
	/**
	 * Copies 32 bytes from dump index 10 (block 2 × 4 + offset 2), cleans them and trims
	 * surrounding whitespace; the array needs at least 42 bytes.
	 */
	public static String getLabelNew(byte[] data)
	{
		byte[] temp = new byte[32];
		System.arraycopy(data, 8+LABEL_OFFSET, temp, 0, 32);
		return removeNonUtf8CompliantCharacters(new String(temp)).trim();
	}
	/**
	 * Reads 9 blocks from block 2 (37 bytes including the status byte) and copies 32 from offset
	 * 2; unlike getLabelNew the result is not trimmed.
	 */
	public static String getLabel(NfcV mTag)
	{
		byte[] Label;
		Label = ReadMultipleBlocks(new byte[]{ 0x00, LABEL_BLOCK }, 9, mTag);
		byte[] temp = new byte[32];
		System.arraycopy(Label, LABEL_OFFSET, temp, 0, 32);
		return removeNonUtf8CompliantCharacters(new String(temp));
	}
	/**
	 * Copies 16 bytes from dump index 60 (block 0x0F × 4); the first two also select the type in
	 * getFixtureType.
	 */
	public static String getSerialNumberNew(byte[] data)
	{
		byte[] temp = new byte[16];
		System.arraycopy(data, 60+SERIAL_NUMBER_OFFSET, temp, 0, 16);
		return removeNonUtf8CompliantCharacters(new String(temp));	
	}
	/**
	 * Four blocks from 0x0F give exactly the 16 serial bytes; failed blocks arrive as 0x3F filler
	 * or zeros from ReadMultipleBlocks.
	 */
	public static String getSerialNumber(NfcV mTag)
	{
		byte[] SerialNumber;
		SerialNumber = ReadMultipleBlocks(new byte[]{ 0x00, SERIAL_NUMBER_BLOCK }, 4, mTag);
		byte[] temp = new byte[16];
		System.arraycopy(SerialNumber, 0+SERIAL_NUMBER_OFFSET, temp, 0, 16);
		return removeNonUtf8CompliantCharacters(new String(temp));		
	}
	/**
	 * Returns 121 bytes on success, or the single byte {0xFF} once 21 consecutive attempts fail;
	 * the *New decoders take this array.
	 */
	public static byte[] ReadAllMemory(NfcV mTag)
	{
	     return ReadMultipleBlocksWithRetry( new byte[]{0 ,0 },BLOCKS_TO_READ , mTag); 
	}
	
	
	/**
	 * Sends ISO 15693 Read Single Block (0x20) with flags 0x0A, which set high data rate and
	 * protocol extension. The block number therefore goes out as two bytes, low first, while
	 * StartAddress is {high, low}. A good reply is the flags byte plus 4 data bytes. A transceive
	 * IOException becomes {0x3F}, which callers detect by its length. Connect errors are
	 * swallowed, but an IOException from the final close propagates.
	 */
	static byte[] ReadSingleBlock(byte[] StartAddress, NfcV mTag ) throws IOException
	{
		
		byte[] Response = null;
		try
		{
			if(mTag.isConnected())
			{
				mTag.close();
			}
			mTag.connect();
		} catch(IOException e){}
		byte[] ReadSingleBlockFrame={0x0A,0x20,StartAddress[1],StartAddress[0]};
		
		try
		{
			Response = mTag.transceive(ReadSingleBlockFrame);
		}catch(IOException e){Response= new byte[]{0x3F};}
		
		
		
		mTag.close();									
		return Response;
				
	}
	
	
	/**
	 * Copies the 4 data bytes after each reply's flags byte to index i × 4, with no retries. A
	 * one-byte failure reply fills that block with 0x3F and sets the extra last byte to 0xFF. An
	 * exception from ReadSingleBlock leaves the block as zeros. StartAddress[1] is overwritten in
	 * place with each block number, which wraps within the low byte past 0xFF.
	 */
	public static byte[] ReadMultipleBlocks(byte[] StartAddress, int NumberOfBlocks,  NfcV mTag)
	{
		
		
		byte[] fullMemoryDump = new byte[(NumberOfBlocks*4)+1];
		fullMemoryDump[NumberOfBlocks*4]=0;
		
		Log.i("Array", Integer.toString((NumberOfBlocks*4)+1));
		
		byte[] blockResponse = null;
		byte[] addressToRead = StartAddress;
		int byteBlockToRead = StartAddress[1];
		for(int i=0; i < NumberOfBlocks; i++)
		{
			addressToRead[1] = (byte) byteBlockToRead;
			byteBlockToRead++;

			try
			{
				blockResponse = ReadSingleBlock(addressToRead,mTag);
			}catch(Exception e)
			{
				blockResponse=new byte[5];
				Log.i("SGMDEBUG","Read Error");
				
			}
			try{
			 System.arraycopy(blockResponse, 1, fullMemoryDump,i*4 , 4); 
			}catch(Exception e){
				System.arraycopy(new byte[]{0x3F,0x3F,0x3F,0x3F}, 0, fullMemoryDump,i*4 , 4); 
				fullMemoryDump[NumberOfBlocks*4]=(byte)0xFF;
				Log.i("SGMDEBUG","ERROR COPY");
			}
		}
		return fullMemoryDump;
		
	}
	
	/**
	 * Keeps ReadMultipleBlocks' layout, but a reply shorter than 5 bytes, or an exception, retries
	 * the same block by stepping i and the block counter back before continue. falseread counts
	 * consecutive failed attempts and resets after each copied block. The 21st consecutive failure
	 * abandons the read and returns {0xFF}, so callers must check the length before indexing.
	 */
	public static byte[] ReadMultipleBlocksWithRetry(byte[] StartAddress, int NumberOfBlocks,  NfcV mTag)
	{
		byte falseread=0;
		
		byte[] fullMemoryDump = new byte[(NumberOfBlocks*4)+1];
		fullMemoryDump[NumberOfBlocks*4]=0;
		
		Log.i("Array", Integer.toString((NumberOfBlocks*4)+1));
		
		byte[] blockResponse = null;
		byte[] addressToRead = StartAddress;
		int byteBlockToRead = StartAddress[1];
		for(int i=0; i < NumberOfBlocks; i++)
		{
			
			addressToRead[1] = (byte) byteBlockToRead;
			byteBlockToRead++;

			try
			{
				blockResponse = ReadSingleBlock(addressToRead,mTag);
				
				if(blockResponse.length <5)
				{
					throw new Exception();
				}
			}catch(Exception e)
			{
				// retry the same block until too many consecutive failures
				i--;
				byteBlockToRead--;
				Log.i("SGMDEBUG","Before continue");
				if(falseread<20)
				{
					falseread++;
					continue;
				}
				else
				{
					return new byte[]{(byte)0xFF};
				}
				
				
			}
			
			try{
			 System.arraycopy(blockResponse, 1, fullMemoryDump,i*4 , 4); 
			 falseread=0;
			}catch(Exception e){
				System.arraycopy(new byte[]{0x3F,0x3F,0x3F,0x3F}, 0, fullMemoryDump,i*4 , 4); 
				fullMemoryDump[NumberOfBlocks*4]=(byte)0xFF;
				Log.i("SGMDEBUG","ERROR COPY");
			}
		}
		return fullMemoryDump;
		
	}
	/**
	 * Turns each pair of hex digits into one char, e.g. "4142" → "AB"; a trailing odd digit is
	 * ignored and a non-hex pair throws NumberFormatException.
	 */
	public static String convertHexToString(String hex){

		  StringBuilder sb = new StringBuilder();

		  //49204c6f7665204a617661 split into two characters 49, 20, 4c...
		  for( int i=0; i<hex.length()-1; i+=2 ){

		      //grab the hex in pairs
		      String output = hex.substring(i, (i + 2));
		      //convert hex to decimal
		      int decimal = Integer.parseInt(output, 16);
		      //convert the decimal to character
		      sb.append((char)decimal);
		  }

		  return sb.toString();
	  }

	/**
	 * Sends {flags 0x00, command 0xB3, 0x02, password number, four password bytes}, so password
	 * needs at least 4 bytes. After a reply it waits 500 ms before closing; a transceive
	 * IOException returns {0x3F} at once. It connects without closing first, and connect errors
	 * are swallowed.
	 */
	public static byte[] presentPassword(byte password_num, byte[] password, NfcV mTag) throws IOException, InterruptedException
	{
		byte[] Response = null;
		try
		{
			mTag.connect();
			mTag.isConnected();
		} catch(IOException e){}
		
		byte[] presentPasswordCommand = new byte[]{0x00,(byte)0xb3,0x02,password_num,password[0],password[1],password[2],password[3]};
		
		try
		{
			Response = mTag.transceive(presentPasswordCommand);
			Thread.sleep(500);
		}catch(IOException e){Response= new byte[]{0x3F};}
		mTag.close();
		
		return Response;
		
	}

	
	/**
	 * Writes NumberOfBlocks blocks of 4 bytes from Data, one writeSingleBlock per block, so Data
	 * must hold NumberOfBlocks × 4 bytes. Block replies are not checked and the result is always
	 * 1. StartAddress ({high, low}) is updated in place.
	 */
	public static int WriteMemory(byte[] StartAddress, byte[] Data, int NumberOfBlocks, NfcV mTag)
	{
		byte[] addressToWrite= StartAddress;
		byte[] tempByteChunk = new byte[4];
		
		int byteBlockToWrite = StartAddress[1];
		
		for(int i = 0;  i<NumberOfBlocks; i++)
		{
			addressToWrite[1] = (byte)byteBlockToWrite;
			byteBlockToWrite++;
			
			tempByteChunk=new byte[4];
			System.arraycopy(Data, i*4, tempByteChunk, 0, 4);			
			NfcVHelper.writeSingleBlock(addressToWrite, tempByteChunk, mTag);
			
			// After block 0xFF of a high-byte value, the next block carries into the high byte.
			if((byteBlockToWrite & 0xFF)==0)
			{
				// Example: from {0x00, 0xFE}, blocks 0xFE and 0xFF go out with high byte 0. The
				// counter's low byte then reaches 0, so the third block goes to {0x01, 0x00}.
				byteBlockToWrite=0;
				addressToWrite[0]++;
			}
		}
		
		
		return 1;
	}
	
	/**
	 * Sends ISO 15693 Write Single Block (0x21) with the same flags and low-then-high address
	 * order as ReadSingleBlock, after closing and reopening the connection. It returns the tag's
	 * reply, whose first byte is 0 on success, or {0x01} if transceive throws.
	 */
	public static byte[] writeSingleBlock(byte[] StartAddress, byte[] Data, NfcV mTag)
	{    

					byte[] Response = {0x01};
						byte[] WriteSingleBlockFrame=null;
						  
						try
						{
							mTag.close();
							mTag.connect();
							mTag.isConnected(); 
						} catch(IOException e){}
						WriteSingleBlockFrame= new byte[]{0x0A,0x21,StartAddress[1],StartAddress[0],Data[0],Data[1],Data[2],Data[3]};  
						try
						{
							
							Response= mTag.transceive(WriteSingleBlockFrame);
							
						}catch(IOException e){Log.i("Writing memory:","failed");Response[0]=1;
						
						}
						try { mTag.close(); } catch(IOException e){}
						return Response;
				
	}

	
	
	/**
	 * Pads the data with 0xFF up to a multiple of 4 and writes one block per address. It stops at
	 * the first block whose final response flags byte is not 0.
	 */
	public static byte[] SendWriteMultipleBlockCommand(int StartAddress, byte[] DataToWrite, NfcV mTag)
	{
		byte[] Response={0x01};
		long cpt=0;
		//Ensure multiple of 4
		int NBByteToWrite= DataToWrite.length;
		// E.g. 6 bytes round up to 8, and bytes 6 and 7 are filled with 0xFF below.
		while (NBByteToWrite%4!=0){
			NBByteToWrite++;
		}
		byte[] fullByteArrayToWrite = new byte[NBByteToWrite];
		for(int j = 0; j<NBByteToWrite;j++)
		{
			if(j<DataToWrite.length)
			{
				fullByteArrayToWrite[j]=DataToWrite[j];
			}
			else
				fullByteArrayToWrite[j]=(byte)0xFF;
		}
		for(int i = 0; i<NBByteToWrite;i+=4)
		{
			// The int address splits into {high, low}, and the increment carries into the high
			// byte, e.g. 0x00FF + 1 = 0x0100.
			int addressHigh = StartAddress >> 8;
			int addressLow= (byte) StartAddress;
			StartAddress++;
			
			Response[0]=0x01;
			// Up to 3 calls per block (cpt 0, 1, 2), each trying up to 3 times, so a block gets at
			// most 9 transceives.
			while(Response[0]!=0 && cpt<=2){
				Response=SendWriteSingleBlockCommand(mTag,
						new byte[]{(byte)addressHigh,(byte)addressLow},
						new byte[]{fullByteArrayToWrite[i],
						fullByteArrayToWrite[i+1],
						fullByteArrayToWrite[i+2],
						fullByteArrayToWrite[i+3]});
				cpt++;
			}
			if(Response[0]!=0)
				break;
			cpt=0;
			
		}
		
		// Empty DataToWrite skips the loop and returns the initial non-zero {0x01}.
		return Response;
	}
	
	/**
	 * Builds the frame once and retries it on a fresh connection; errorCount starts at 1 and the
	 * loop stops at 4, giving at most 3 attempts. It returns the last reply received, or the
	 * initial {0xFF} if every attempt threw.
	 */
	public static byte[] SendWriteSingleBlockCommand(NfcV myTag, byte[] StartAddress,byte[] DataToWrite)
	{

		byte[] Response = {(byte)0xFF};
		boolean errorOccured=true;
		int errorCount=1;
		byte[] WriteSingleBlockFrame={0x0A,0x21, StartAddress[1],StartAddress[0],DataToWrite[0],DataToWrite[1],DataToWrite[2],DataToWrite[3]};

		while(errorOccured)
		{
			try{
				myTag.close();
				myTag.connect();
				Response = myTag.transceive(WriteSingleBlockFrame);
				if(Response[0]==0)
				{
					errorOccured = false;
					Log.i("SGMDEBUG","**SUCCESS** Write Data "+DataToWrite[0]+" "+DataToWrite[1]+" "+DataToWrite[2]+" "+DataToWrite[3]+
					" at address "+StartAddress[0]+" "+StartAddress[1]);
				}
				else//one more try
				{
					errorCount++;
					Log.i("SGMDEBUG","Write Single block command  "+errorCount);
					if(errorCount==4)
					{
						Log.i("SGMDEBUG","**ERROR WRITE SINGLE** at address "+ConvertHexByteArrayToString(StartAddress));
						break;
					}
				}
			}
			catch(Exception e)
			{
				errorCount++;
				Log.i("SGMDEBUG","Write Single block command  "+errorCount);
				if(errorCount==4)
				{
					Log.i("SGMDEBUG","Exception "+e.getMessage());
					Log.i("SGMDEBUG","**ERROR WRITE SINGLE** at address "+ConvertHexByteArrayToString(StartAddress));
					break;
				}
			}
		}
		
		
		return Response;
	}
	

	/**
	 * Acts only when the adapter is disabled. OK opens wireless settings, and Cancel ends the
	 * whole process with System.exit(0). The adapter must be non-null, and Con must be able to
	 * show a dialog, such as an Activity.
	 */
	public static void CheckForNFCActivation(NfcAdapter mNfcAdapter, Context Con)
	{

		if (!mNfcAdapter.isEnabled() ) {
		
			AlertDialog.Builder NFCAlert = new AlertDialog.Builder(Con);
			NFCAlert.setTitle("NFC not enabled");
			NFCAlert.setMessage("Press OK for settings, Cancel for close");
			NFCAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int whichButton) {  
					Con.startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
		   }});
			NFCAlert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int whichButton) {
	
					System.exit(0);
					// Canceled.
				}
			});
			NFCAlert.show();
			
		}
		
	}
	

}
