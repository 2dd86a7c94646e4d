package sensors;

import java.nio.ByteOrder;

/**
 * Byte and array access helpers working on plain Java arrays.
 */
public enum ByteArrays {
	;

	public static void checkIndex(byte[] array, int index) {
		if ((index < 0) || (index >= array.length)) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
	}

	/**
	 * A length of 0 passes for any index, even on an empty array; otherwise both the first and
	 * last byte must be inside.
	 */
	public static void checkRange(byte[] array, int index, int length) {
		checkLength(length);
		if (length > 0) {
			checkIndex(array, index);
			checkIndex(array, index + (length - 1));
		}
	}

	public static void checkLength(int length) {
		if (length < 0) {
			throw new IllegalArgumentException("lengths must be >= 0");
		}
	}

	public static final ByteOrder NATIVE_ORDER = ByteOrder.nativeOrder();

	/** Reads a byte from an array. */
	public static byte readByte(byte[] buffer, int index) {
		return buffer[index];
	}

	/** Reads an int in big-endian byte-order from an array. */
	public static int readIntBigEndian(byte[] buffer, int index) {
		// Masking stops sign extension, e.g. byte -1 becomes 255 before shifting.
		int b1 = buffer[index] & 0xff;
		int b2 = buffer[index + 1] & 0xff;
		int b3 = buffer[index + 2] & 0xff;
		int b4 = buffer[index + 3] & 0xff;
		// Bytes 01 02 03 04 give 0x01020304; the little-endian reader gives 0x04030201.
		return (b1 << 24) | (b2 << 16) | (b3 << 8) | b4;
	}

	/** Reads an int in little-endian byte-order from an array. */
	public static int readIntLittleEndian(byte[] buffer, int index) {
		int b1 = buffer[index] & 0xff;
		int b2 = buffer[index + 1] & 0xff;
		int b3 = buffer[index + 2] & 0xff;
		int b4 = buffer[index + 3] & 0xff;
		return b1 | (b2 << 8) | (b3 << 16) | (b4 << 24);
	}

	/** Reads an int in the platform byte-order from an array. */
	public static int readIntNative(byte[] buffer, int index) {
		// NATIVE_ORDER is fixed when the class loads.
		return (NATIVE_ORDER == ByteOrder.BIG_ENDIAN) ? readIntBigEndian(buffer,
				index) : readIntLittleEndian(buffer, index);
	}
	
	/**
	 * Only the low 16 bits are kept, low byte first, e.g. 0x1234 is written as 34 12.
	 */
	public static void writeShortLittleEndian(byte[] buffer, int index, int value)
	{
		buffer[index++] = (byte)value;
		buffer[index++] = (byte)(value>>>8);
	}
	
	public static void setIntElement(int[] array, int index, int value){
	  array[index] = value;
	}
	
	public static int getIntElement(int[] array, int index){
	  return array[index];
	}
	
	public static void writeByte(byte[] array, int index, int value) {
    array[index] = (byte) value;
  }

	public static void setShortElement(short[] buffer, int index, int value) {
	  buffer[index] = (short) value;
	}
	
	public static int getUnsignedShortElement(short[] array, int index) {
    return array[index]&0xFFFF;
  }
}
