package torlaDex.Utility;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * A byte stream in the .NET manner. Position and Length are public fields: every Read and Write
 * starts at Position and moves it, so assigning Position is a seek.
 */
public abstract class Stream implements Closeable {
	public long Position;
	public long Length;

	/**
	 * Reads up to pCount bytes at Position into pBuffer from pOffset.
	 * @return the bytes read, 0 at the end of the stream
	 */
	public abstract int Read(byte[] pBuffer, int pOffset, int pCount) throws IOException;

	/**
	 * Writes pCount bytes at Position; a write past the end grows Length.
	 */
	public abstract void Write(byte[] pBuffer, int pOffset, int pCount) throws IOException;

	public int Read(byte[] pBuffer) throws IOException {
		return Read(pBuffer, 0, pBuffer.length);
	}

	public long Seek(long pOffset, SeekOrigin pOrigin) {
		Position = (pOrigin == SeekOrigin.Current ? Position : 0) + pOffset;
		return Position;
	}

	public void Flush() {
	}

	public void Close() throws IOException {
		close();
	}

	@Override
	public void close() throws IOException {
	}

	public void Dispose() {
		try {
			close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
