package com.talterix.ble;

import com.talterix.ble.util.IcgDebug;
import com.talterix.ble.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class DataEncoder {

	private static final String TAG = "DataEncoder";
	private final static int START_POS_FOR_CRC_CALC = 1;
	private final static byte ENCODER_ICG_SOF = (byte) 0xFF;
	private final static byte ENCODER_ICG_EOF = (byte) 0x55;
	

	/**
	 * XOR of every byte after the start marker, so length, id and payload, matching the decoder's
	 * running checksum. Example: length 0x02 and id 0x05 give 0x07.
	 */
	private byte calcChecksum(byte[] byte_array) {
		byte checksum = 0;
		int start_pos = START_POS_FOR_CRC_CALC;
		for (int index = start_pos; index < byte_array.length; index++) {
			checksum ^= byte_array[index];
		}
		return checksum;
	}

	/**
	 * This method encodes data in a message array with message header and ending.<br>
	 * <br>
	 * A sync word and an end word are added to data in encodeMessage. A checksum for data validation will be added, too.
	 *
	 * @param payload; actual data of message
	 * @param messageID; type of message
	 * @param length; length of message in bytes
	 *
	 * @return byte payload; returns encoded byte array, or null on failure
	 */
	public byte[] encodeMessage(byte[] payload, BleMsgIDs.cmd messageID, int length) {

		byte[] header = null;
		byte[] footer = null;
		byte[] encoded = null;
				
		if (null == payload && length == 0) {
			Log.d(TAG,"Request Message, no data content, id is: " + messageID);

			length = 0;
		}
						
		header = new byte[3];
		
		// sync word 0xFF, length including frame overhead, message id
		header[0] = ENCODER_ICG_SOF;
		// Counts the length byte and the id byte along with the payload, which is what the decoder
		// expects. length must equal payload.length, and payloads over 253 bytes don't fit in one
		// byte.
		header[1] = (byte) (length + 2);
		// The wire id is the enum ordinal and is mapped back by ordinal in DataHandler, so
		// reordering cmd changes the protocol.
		header[2] = (byte) messageID.ordinal();

		
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			b.write(header);

			if (null != payload && length != 0) {
				b.write(payload);
			}

			// CALCULATE CHECKSUM
			byte checksum = calcChecksum(b.toByteArray());
			b.write(checksum);

			// EOF ENDWORD
			footer = new byte[1];
			footer[0] = ENCODER_ICG_EOF;
			b.write(footer);

			encoded = b.toByteArray();
			IcgDebug.showArray(encoded, encoded.length);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Null if writing threw.
		return encoded;
	}
}
