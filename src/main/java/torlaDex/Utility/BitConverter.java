/*
 * Reads and writes fixed-width integers through ByteBuffer views set to little-endian.
 */
package torlaDex.Utility;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Values to and from bytes, little-endian as in .NET.
 */
public class BitConverter {
	/**
	 * Wraps without copying; a start index closer than pLength to the array's end throws
	 * IndexOutOfBoundsException.
	 */
	private static ByteBuffer wrap(byte[] pValue, int pStartIndex, int pLength) {
		return ByteBuffer.wrap(pValue, pStartIndex, pLength).order(ByteOrder.LITTLE_ENDIAN);
	}

	public static byte[] GetBytes(int pValue) {
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(pValue).array();
	}

	public static byte[] GetBytes(long pValue) {
		return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(pValue).array();
	}

	public static int ToInt32(byte[] pValue, int pStartIndex) {
		return wrap(pValue, pStartIndex, 4).getInt();
	}

	public static long ToInt64(byte[] pValue, int pStartIndex) {
		return wrap(pValue, pStartIndex, 8).getLong();
	}

	/**
	 * Bytes FF FF FF FF read as -1, and uint keeps the low 32 bits, giving 4294967295.
	 */
	public static uint ToUInt32(byte[] pValue, int pStartIndex) {
		return new uint(ToInt32(pValue, pStartIndex));
	}

	/**
	 * ulong masks the signed value to 64 bits, so -1 becomes 2^64 - 1.
	 */
	public static ulong ToUInt64(byte[] pValue, int pStartIndex) {
		return new ulong(BigInteger.valueOf(ToInt64(pValue, pStartIndex)));
	}

	public static boolean ToBoolean(byte[] pValue, int pStartIndex) {
		return pValue[pStartIndex] != 0;
	}

	/**
	 * @return the bytes as hex pairs joined by '-', such as "2E-EF-9A"
	 */
	public static String ToString(byte[] pValue) {
		// %02X prints a negative byte as its two unsigned digits, so -17 gives EF.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pValue.length; i++) {
			sb.append(i == 0 ? "" : "-").append(String.format("%02X", pValue[i]));
		}
		return sb.toString();
	}
}
