/*
 * Keeps the value as a nonnegative BigInteger, so comparison and remainder work on the unsigned
 * value, while ToLong and getBytes give back the raw bit pattern.
 */
package torlaDex.Utility;

import java.math.BigInteger;

/**
 * An unsigned 64-bit value; larger values keep their low 64 bits.
 */
public class ulong {
	private static final BigInteger Mask = BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE);

	private final BigInteger value;

	public ulong() {
		this(BigInteger.ZERO);
	}

	public ulong(BigInteger pValue) {
		// ANDing with 2^64 - 1 turns -1 from a signed long into 18446744073709551615.
		value = pValue.and(Mask);
	}

	public BigInteger value() {
		return value;
	}

	public int compareTo(ulong pOther) {
		return value.compareTo(pOther.value);
	}

	public int remainder(int pDivisor) {
		return value.remainder(BigInteger.valueOf(pDivisor)).intValue();
	}

	/**
	 * @return the 8 bytes, little-endian
	 */
	public byte[] getBytes() {
		return BitConverter.GetBytes(value.longValue());
	}

	public long ToLong() {
		return value.longValue();
	}
}
