package com.talterix.ble.util;

/**
 * Byte helpers for the BLE payloads: multi-byte values are big-endian, and ratios travel as tenths.
 */
public class ByteUtils {

	/** Unsigned 16-bit value from buffer[offset] (MSB) and buffer[offset + 1]. */
	public static int convert16bitToInt(byte[] buffer, int offset) {
		// The 0xFF masks stop sign extension: bytes FF 10 give 65296, not a negative number.
		return ((buffer[offset] & 0xFF) << 8) | (buffer[offset + 1] & 0xFF);
	}

	/** 32-bit value from buffer[offset] (MSB) to buffer[offset + 3]. */
	public static int convert32bitToInt(byte[] buffer, int offset) {
		// The first byte lands in the sign bit, so values from 0x80000000 up come out negative.
		return (convert16bitToInt(buffer, offset) << 16) | convert16bitToInt(buffer, offset + 2);
	}

	public static byte getMSB_LoWord(int value) {
		// Bits 8..15; the cast keeps only the low byte of the shifted value.
		return (byte) (value >>> 8);
	}

	public static byte getLSB_LoWord(int value) {
		return (byte) value;
	}

	public static byte getMSB_HiWord(int value) {
		return (byte) (value >>> 24);
	}

	public static byte getLSB_HiWord(int value) {
		return (byte) (value >>> 16);
	}

	/** Writes the IEEE-754 bits of value into array[offset..offset + 3], least significant byte first. */
	public static void convertFloatToByteArray(float value, byte[] array, int offset) {
		int bits = Float.floatToIntBits(value);
		// Unlike the helpers above this is little-endian: 1.0f (0x3F800000) is written 00 80 3F,
		// preceded by 00.
		for (int i = 0; i < 4; i++) {
			array[offset + i] = (byte) (bits >>> (8 * i));
		}
	}

	/** The value in tenths, as sent in a 16-bit field. */
	public static short scaleDownFloatToWord(float value) {
		// For example, 12.5 gives 125. Only the low 16 bits of the rounded value are kept.
		return (short) Math.round(value * 10);
	}

	/** The value in tenths, as sent in an 8-bit field. */
	public static byte scaleDownFloatToByte(float value) {
		// The cast keeps the low 8 bits, so 12.8 gives 128, stored as (byte) -128.
		return (byte) Math.round(value * 10);
	}
}
