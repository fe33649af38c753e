package torlaDex.Utility;

/**
 * An unsigned 32-bit value.
 */
public class uint {
	private final long value;

	public uint(int pValue) {
		value = pValue & 0xFFFFFFFFL;
	}

	public long value() {
		return value;
	}
}
