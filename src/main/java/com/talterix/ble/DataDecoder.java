/*
 * Parses incoming frames one byte at a time with a state machine: a 0xFF start byte, a length
 * byte, a message id, the payload, an XOR checksum and a 0x55 end byte. Each call to decodeRxData
 * advances the shared decoder state and fills the shared dataFrame. When the end byte arrives, the
 * finished frame is passed to a DataHandler. Bytes must be fed in stream order, because state
 * carries over between calls.
 */
package com.talterix.ble;

import com.talterix.ble.util.Log;

import java.util.Arrays;

public class DataDecoder {

	private static String TAG = "ICG Data Decoder";

	private final static byte DECODER_ICG_SOF = (byte) 0xFF;
	private final static byte DECODER_ICG_EOF = (byte) 0x55;

	// this is the message field overhead [bytes] which are not taken into account for determination of
	// the length but which must be added to
	private final static int DECODER_DATA_FRAME_LENGTH_OFFSET = 2;
	private final static int DECODER_BUFFER_SIZE = 256;
	private final static int MAX_MSG_LENGTH = 256;

	// an instance of the accompanying dataFrame class
	public dataFrame dataFrame = new dataFrame();

	/**
	 * Receives each completed frame synchronously from the end-byte branch of decodeRxData.
	 */
	DataHandler dataHandler = new DataHandler();

	public class dataFrame {
		public byte msg_id;
		public byte len;
		public byte[] buffer;
		public byte crc;

		public dataFrame() {
			buffer = new byte[MAX_MSG_LENGTH];
		}
	}

	public dataFrame getDataFrame () {
		return this.dataFrame;
	}

	/**
	 * Zeroes the frame so a new or rejected message leaves no bytes from the previous one; it runs
	 * on each start byte and on a checksum mismatch.
	 */
	private void flushDataFrame () {
		dataFrame.crc = 0;
		dataFrame.msg_id = 0;
		dataFrame.len = 0;
		Arrays.fill(dataFrame.buffer, (byte) 0);
	}

	/**
	 * This enumeration represents all potential error states for decoding
	 */
	public enum decoderErrorStates {
		DECODE_ERROR_NO_ERROR,
		DECODE_ERROR_MSG_DATA_OK,
		DECODE_ERROR_MSG_CMPLT,
		DECODE_ERROR_MSG_WFSIZE,
		DECODE_ERROR_MSG_BAD_CHECKSUM,
		DECODE_ERROR_MSG_BAD_EOF,
		DECODE_ERROR_UNKNOWN_STATE,
		DECODE_ERROR_MSG_UNKNOWN_ID
	}

	/**
	 * This enumeration represents all potential states in which the decoder could be in
	 */
	public enum decoderRxStates {
		DECODE_STATE_WFSYNC_1,
		DECODE_STATE_WFLENGTH,
		DECODE_STATE_WFID,
		DECODE_STATE_DATA,
		DECODE_STATE_CHECKSUM,
		DECODE_STATE_EOF_1
	}

	/**
	 * Holds the parser state between calls; decodeRxData returns this same object every time, so
	 * callers read its live fields.
	 */
	public class dataDecoder {
		public decoderErrorStates ErrorCode;
		public decoderRxStates RxStates;
		byte checksum;
		int length;
		int index;
		boolean data_valid;
		byte[] buffer;

		public dataDecoder() {
			ErrorCode = decoderErrorStates.DECODE_ERROR_NO_ERROR;
			RxStates = decoderRxStates.DECODE_STATE_WFSYNC_1;
			checksum = 0;
			length = 0;
			index = 0;
			data_valid = false;
			buffer = new byte[DECODER_BUFFER_SIZE];
		}
	}

	public dataDecoder decoder = new dataDecoder();

	/**
	 * This method decodes the message byte for byte and repacks them to a dataFrame format.<br>
	 * <br>
	 * When the message is completely decoded, the state machine message parts and the decoder error are checked for completeness (msg_id, length, EOF).<br>
	 *
	 * @param buf; This is the input byte to be decoded
	 *
	 * @return dataDecoder;
	 */
	public dataDecoder decodeRxData(byte buf) {

		switch (decoder.RxStates) {

			case DECODE_STATE_WFSYNC_1:
				if (buf == DECODER_ICG_SOF) {
					flushDataFrame();

					decoder.length = 0;
					decoder.index =  0;
					decoder.checksum = 0;
					decoder.ErrorCode = decoderErrorStates.DECODE_ERROR_NO_ERROR;
					decoder.RxStates = decoderRxStates.DECODE_STATE_WFLENGTH;
				} else {
					// Any byte other than the start byte is dropped while hunting for a frame, and
					// the error code is cleared.
					decoder.RxStates = decoderRxStates.DECODE_STATE_WFSYNC_1;
					decoder.ErrorCode = decoderErrorStates.DECODE_ERROR_NO_ERROR;
				}
				break;

			case DECODE_STATE_WFLENGTH:
				if (buf > 256 || buf == 0) {
					decoder.RxStates = decoderRxStates.DECODE_STATE_WFSYNC_1;
					decoder.ErrorCode = decoderErrorStates.DECODE_ERROR_MSG_WFSIZE;
				} else {
					// The length and id bytes go into decoder.buffer at indexes 0 and 1; the
					// payload is written into dataFrame.buffer instead.
					decoder.buffer[decoder.index++] = buf;
					// Masking reads the length as unsigned 0..255. It counts the length byte, the
					// id byte and the payload, so a 3-byte payload arrives as 5 and dataFrame.len
					// becomes 3.
					decoder.length = buf & 0xFF;
					dataFrame.len = (byte)(decoder.length - DECODER_DATA_FRAME_LENGTH_OFFSET);
					decoder.length--;
					// The checksum XORs the length, id and payload bytes but not the start byte,
					// matching the encoder's sum from position 1.
					decoder.checksum ^= buf;
					decoder.RxStates = decoderRxStates.DECODE_STATE_WFID;
				}
				break;

			case DECODE_STATE_WFID:
				// Only ids 0..127 pass, since the byte is signed.
				if (buf >= 0) {
					dataFrame.msg_id = buf;
					decoder.buffer[decoder.index++] = buf;
					decoder.checksum ^= buf;
					decoder.length--;
					// Continuing the example of 5: after the length byte 4 remain, after the id 3,
					// so three data bytes follow; a length of 2 leaves 0 and skips straight to the
					// checksum.
					if (decoder.length != 0) {
						decoder.RxStates = decoderRxStates.DECODE_STATE_DATA;
						// The index is reset so the payload starts at dataFrame.buffer[0].
						decoder.index =  0;
					} else {
						decoder.RxStates = decoderRxStates.DECODE_STATE_CHECKSUM;
					}
				}
				else
				{
					decoder.ErrorCode = decoderErrorStates.DECODE_ERROR_MSG_UNKNOWN_ID;
					decoder.RxStates = decoderRxStates.DECODE_STATE_WFSYNC_1;
				}

				break;

			case DECODE_STATE_DATA:
				dataFrame.buffer[decoder.index++] = buf;
				decoder.checksum ^= buf;

				decoder.length--;
				if (decoder.length == 0) {
					decoder.RxStates = decoderRxStates.DECODE_STATE_CHECKSUM;
				}
				break;

			case DECODE_STATE_CHECKSUM:
				if (buf == decoder.checksum) {
					dataFrame.crc = decoder.checksum;
					decoder.ErrorCode = decoderErrorStates.DECODE_ERROR_MSG_DATA_OK;
					decoder.RxStates = decoderRxStates.DECODE_STATE_EOF_1;
				} else {
					flushDataFrame();
					decoder.ErrorCode = decoderErrorStates.DECODE_ERROR_MSG_BAD_CHECKSUM;
					decoder.RxStates = decoderRxStates.DECODE_STATE_WFSYNC_1;
				}

				break;

			case DECODE_STATE_EOF_1:
				if (buf == DECODER_ICG_EOF) {
					decoder.ErrorCode = decoderErrorStates.DECODE_ERROR_MSG_CMPLT;
					decoder.RxStates = decoderRxStates.DECODE_STATE_WFSYNC_1;

					// The handler reads the frame before the next start byte flushes it, so
					// consumers must copy anything they keep.
					dataHandler.decode_rx_data(dataFrame);

				} else {
					decoder.ErrorCode = decoderErrorStates.DECODE_ERROR_MSG_BAD_EOF;
					decoder.RxStates = decoderRxStates.DECODE_STATE_WFSYNC_1;
				}
				break;

			default:
				decoder.ErrorCode = decoderErrorStates.DECODE_ERROR_UNKNOWN_STATE;
				decoder.RxStates = decoderRxStates.DECODE_STATE_WFSYNC_1;
				break;
		}

		// data_valid is true only for the single call that consumed a valid end byte; the next
		// byte clears it.
		if (decoder.ErrorCode == decoderErrorStates.DECODE_ERROR_MSG_CMPLT) {
			decoder.data_valid = true;
		} else {
			decoder.data_valid = false;
		}
		return decoder;
	}

	/**
	 * Logs the current receive state and error code.
	 */
	private void log_state() {
		Log.v(TAG, "Actual State is:" + this.decoder.RxStates);
		Log.v(TAG, "Actual ErrCode is:" + this.decoder.ErrorCode);
	}



}
