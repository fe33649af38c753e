/*
 * Read and Write work at Position within one array; Length counts the valid bytes, which can be
 * fewer than the array holds after growth.
 */
package torlaDex.Utility;

import java.io.IOException;
import java.util.Arrays;

/**
 * A growable byte buffer as a Stream.
 */
public class MemoryStream extends Stream {
	private byte[] buffer;
	private final boolean writable;

	public MemoryStream() {
		this(new byte[0], true);
	}

	/**
	 * The array is used as given, not copied, so writes within its length change the caller's
	 * array.
	 */
	public MemoryStream(byte[] pBuffer) {
		this(pBuffer, true);
	}

	public MemoryStream(byte[] pBuffer, boolean pWritable) {
		buffer = pBuffer;
		Length = pBuffer.length;
		writable = pWritable;
	}

	@Override
	public int Read(byte[] pBuffer, int pOffset, int pCount) {
		int count = (int)Math.max(0, Math.min(pCount, Length - Position));
		if (count > 0) {
			System.arraycopy(buffer, (int)Position, pBuffer, pOffset, count);
			Position += count;
		}
		return count;
	}

	@Override
	public void Write(byte[] pBuffer, int pOffset, int pCount) throws IOException {
		if (!writable) { throw new IOException("Stream is not writable."); }
		long end = Position + pCount;
		if (end > buffer.length) {
			// Grows to the larger of the end and double the size: a 10-byte buffer written to 12
			// grows to 20, and an empty one grows to exactly the end.
			buffer = Arrays.copyOf(buffer, (int)Math.max(end, 2L * buffer.length));
		}
		System.arraycopy(pBuffer, pOffset, buffer, (int)Position, pCount);
		Position = end;
		Length = Math.max(Length, end);
	}

	/**
	 * @return a copy of the Length bytes the stream holds
	 */
	public byte[] ToArray() {
		return Arrays.copyOf(buffer, (int)Length);
	}
}
