package com.talterix.ble;

import com.talterix.ble.util.Log;

public class DataHandler {

	private final static String TAG = "DataHandler";

	/**
	 * Static, so every DataHandler feeds the same decoder state. Completed frames are dispatched
	 * by the decoder's own DataHandler instance, so processDecoding does not set bleID of the
	 * handler that calls it.
	 */
	private static DataDecoder dataDecoder = new DataDecoder();
	/**
	 * This is the same object the decoder refills for every frame; its contents are cleared when
	 * the next start marker arrives.
	 */
	private static DataDecoder.dataFrame dataFrame = dataDecoder.dataFrame;
	private static TxPatterns txPatterns = new TxPatterns();
	private static RxPatterns rxPatterns = new RxPatterns();

	BleMsgIDs.cmd bleID = BleMsgIDs.cmd.BLE_MSG_ID_NULL;

	/**
	 * Getter for the dataDecoder instance
	 *
	 * @return dataDecoder shared decoder instance
	 */
	public DataDecoder getDataDecoder () {
		return dataDecoder;
	}

	/**
	 * Getter for dataFrame instance
	 *
	 * @return dataFrame frame of the shared decoder
	 */
	public DataDecoder.dataFrame getDataFrame() {
		return dataFrame;
	}

	/**
	 * Convert integer to enum value of specified enum in byte stream.
	 *
	 * @param id; id to be converted to command type
	 *
	 * @return cmd; enum value assigned to the id
	 */
	private BleMsgIDs.cmd ConvertIntToEnum(int id) {
		// values() throws for ids outside the enum, so callers must range-check first, as
		// decode_rx_data does.
		return BleMsgIDs.cmd.values()[id];
	}

	/**
	 * This method calls the appropriate message method for all message IDs.<br>
	 * <br>
	 * The message ID is used to decide which message action to produce according to passed dataFrame received from decoder.
	 *
	 * @param decoded_rx_data_frame; dataFrame container holding all data/information
	 * 								 relating to a specific decoded message
	 */
	public BleMsgIDs.cmd decode_rx_data(DataDecoder.dataFrame decoded_rx_data_frame) {

		// msg_id is a signed byte, so bytes 0x80 to 0xFF come out negative. The decoder already
		// rejects those, and this check also covers ids past the last enum constant.
		int id = decoded_rx_data_frame.msg_id;
		if (id < 0 || id >= BleMsgIDs.cmd.values().length) {
			Log.i(TAG, "ID is currently not supported, id is " + id);
			bleID = BleMsgIDs.cmd.BLE_MSG_ID_NULL;
			return bleID;
		}

		bleID = ConvertIntToEnum(id);

		Log.d(TAG, "Message ID received: " + bleID);

		// Cases that only break still return their id, so callers see which message arrived even
		// when nothing is decoded.
		switch (bleID) {
		
			case BLE_MSG_ID_NULL:
				Log.i(TAG, "calling " + BleMsgIDs.cmd.BLE_MSG_ID_NULL);
				break;
				
			case BLE_MSG_ID_GET_ALL_USER_DATA:	
				Log.i(TAG, "calling " + BleMsgIDs.cmd.BLE_MSG_ID_GET_ALL_USER_DATA);
				break;
					
			case BLE_MSG_ID_SET_ALL_USER_DATA:	
				Log.i(TAG, "calling " + BleMsgIDs.cmd.BLE_MSG_ID_SET_ALL_USER_DATA);
				rxPatterns.decodeSetAllUserData(decoded_rx_data_frame);					
				break;
						
			case BLE_MSG_ID_GENERAL_STREAM_DATA:
				Log.i(TAG, "calling " + BleMsgIDs.cmd.BLE_MSG_ID_GENERAL_STREAM_DATA);	
				rxPatterns.decodeGeneralStreamData(decoded_rx_data_frame);		
				break;
				
			case BLE_MSG_ID_GET_PHONE_NAME:	
				Log.i(TAG, "calling " + BleMsgIDs.cmd.BLE_MSG_ID_GET_PHONE_NAME);
				break;
				
			case BLE_MSG_ID_SET_PHONE_NAME:	
				Log.i(TAG, "calling " + BleMsgIDs.cmd.BLE_MSG_ID_SET_PHONE_NAME);
				break;

			case BLE_MSG_ID_GET_WLAN_SSID:	
				break;
									
			case BLE_MSG_ID_SET_WLAN_SSID:	
				break;
	
			case BLE_MSG_ID_GET_WLAN_PW:	
				break;
				
			case BLE_MSG_ID_SET_WLAN_PW:	
				break;
						
			case BLE_MSG_ID_GET_IP_ADDRESS:	
				break;
	
			case BLE_MSG_ID_SET_IP_ADDRESS:	
				break;
				
			case BLE_MSG_ID_ENTER_PROGRAM_MODE:	
				break;
	
			case BLE_MSG_ID_FLASH_PAGE_DATA:	
				break;
				
			case BLE_MSG_ID_FLASH_PAGE_INVALID:	
				break;
			
			case BLE_MSG_ID_FLASH_PAGE_REQ:	
				break;
				
			case BLE_MSG_ID_FLASH_PAGE_RECV:	
				break;
				
			case BLE_MSG_ID_CALL_APPLICATION:	
				break;
				
			case BLE_MSG_ID_GET_PAGE_COUNT:	
				break;
				
			case BLE_MSG_ID_SET_PAGE_COUNT:	
				break;
				
			case BLE_MSG_ID_UPD_GET_CHECKSUM:	
				break;
				
			case BLE_MSG_ID_UPD_SET_CHECKSUM:	
				break;

			case BLE_MSG_ID_SEND_ICG_LIVE_STREAM_DATA:	
				Log.i(TAG, "calling " + BleMsgIDs.cmd.BLE_MSG_ID_SEND_ICG_LIVE_STREAM_DATA);
				rxPatterns.decodeIcgLiveStreamData(decoded_rx_data_frame);
				break;
				
			case BLE_MSG_ID_SEND_ICG_AGGREGATED_STREAM_DATA:	
				Log.i(TAG, "calling " + BleMsgIDs.cmd.BLE_MSG_ID_SEND_ICG_AGGREGATED_STREAM_DATA);
				rxPatterns.decodeIcgAggregatedData(decoded_rx_data_frame);
				break;
				
			case BLE_MSG_ID_SET_FTP_TEST_RESULT:
				Log.i(TAG, "calling " + BleMsgIDs.cmd.BLE_MSG_ID_SET_FTP_TEST_RESULT);
				rxPatterns.decodeIcgPowerTestData(decoded_rx_data_frame);
				break;
				
			case BLE_MSG_ID_SEND_ICG_POWER_TEST_STREAM_DATA:	
				Log.i(TAG, "calling " + BleMsgIDs.cmd.BLE_MSG_ID_SEND_ICG_POWER_TEST_STREAM_DATA);
				rxPatterns.decodeIcgPowerTestStreamData(decoded_rx_data_frame);			
				break;
				
			case BLE_MSG_ID_GET_FTP_TEST_RESULT:	
				Log.i(TAG, "calling " + BleMsgIDs.cmd.BLE_MSG_ID_GET_FTP_TEST_RESULT);				
				break;
				
			case BLE_MSG_ID_REQUEST_DISCONNECT:	
				Log.i(TAG, "calling " + BleMsgIDs.cmd.BLE_MSG_ID_REQUEST_DISCONNECT);
				break;
				
			case BLE_MSG_ID_SEND_IC8_PEDALLING_SYMMETRY_DATA:	
				Log.i(TAG, "calling " + BleMsgIDs.cmd.BLE_MSG_ID_SEND_IC8_PEDALLING_SYMMETRY_DATA);
				rxPatterns.decodeIcgPedallingData(decoded_rx_data_frame);
				break;
				
			case BLE_MSG_ID_LAST_VALUE:	
				Log.i(TAG, "calling " + BleMsgIDs.cmd.BLE_MSG_ID_LAST_VALUE);
				break;
				
			default:
				Log.i(TAG, "ID is currently not supported, id is " + bleID);
		}	
		
		return bleID;
	}
	
	/**
	 * This method processes decoding. 
	 * Decoding of a received message by passing message buffer chunks to decoder instance byte by byte.
	 * 
	 * @param msg; message data as a byte stream
	 * @param len; length of message
	 * 
	 * @return int value of success (1 if a message was completed, 0 if not, -1 if msg is null)
	 */	
	public int processDecoding(byte[] msg, int len) {
		
    	int i;
    	int success_flag = 0;

		if (null == msg)
			return -1;

		// len is taken as the count to read and must not exceed msg.length. Bytes after a
		// completed frame are still decoded, and a frame cut off at the end of msg continues on
		// the next call.
		for (i = 0; i < len; i++) {
			DataDecoder.dataDecoder result;

						
			result = dataDecoder.decodeRxData(msg[i]);

			if (result.ErrorCode == DataDecoder.decoderErrorStates.DECODE_ERROR_MSG_CMPLT) {
                Log.i(TAG, "MSG Decoded");
				// The flag only says that at least one frame completed in this call; several
				// frames still give 1.
				success_flag=1;
				Log.d(TAG, "success_flag: " + success_flag);
				Log.i(TAG, "status: " + result.ErrorCode);
			}
		}
		
		return success_flag;
	}

	/**
	 * This method logs all message IDs with their index and the total count.
	 */
	public void ShowAllMessageIDs () {
		int counter = 0;

		for (BleMsgIDs.cmd id : BleMsgIDs.cmd.values()) {
			Log.i(TAG, "ID[" + counter  + "]: " + id);
			counter++;
		}
		Log.i(TAG, "values total " + counter);
	}
}
