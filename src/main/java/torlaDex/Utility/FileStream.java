/*
 * Seeks to Position before each read or write, so assigning Position is enough to move.
 */
package torlaDex.Utility;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A file as a Stream, over a RandomAccessFile. Made by NFile.
 */
public class FileStream extends Stream {
	private final RandomAccessFile file;

	FileStream(RandomAccessFile pFile) throws IOException {
		file = pFile;
		Length = pFile.length();
	}

	@Override
	public int Read(byte[] pBuffer, int pOffset, int pCount) throws IOException {
		file.seek(Position);
		int total = 0;
		int count;
		// read may return fewer bytes than asked, so this loops until pCount is met or read
		// returns -1; a short total means end of file.
		while (total < pCount && (count = file.read(pBuffer, pOffset + total, pCount - total)) > 0) {
			total += count;
		}
		Position += total;
		return total;
	}

	@Override
	public void Write(byte[] pBuffer, int pOffset, int pCount) throws IOException {
		file.seek(Position);
		file.write(pBuffer, pOffset, pCount);
		Position += pCount;
		Length = Math.max(Length, Position);
	}

	@Override
	public void close() throws IOException {
		file.close();
	}
}
