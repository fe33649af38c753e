package torlaDex.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Opens and creates files as FileStreams.
 */
public class NFile {
	/**
	 * Opens an existing file for reading; a read-only file opens too.
	 */
	public static FileStream Open(String pPath, FileMode pMode) throws IOException {
		return Open(pPath, pMode, FileAccess.Read, FileShare.Read);
	}

	/**
	 * Opens an existing file. FileShare has no Java counterpart and is taken as given.
	 */
	public static FileStream Open(String pPath, FileMode pMode, FileAccess pAccess, FileShare pShare) throws IOException {
		if (!new File(pPath).isFile()) { throw new FileNotFoundException(pPath); }
		return new FileStream(new RandomAccessFile(pPath, pAccess == FileAccess.Read ? "r" : "rw"));
	}

	/**
	 * Creates a file, or truncates an existing one, for reading and writing.
	 */
	public static FileStream Create(String pPath) throws IOException {
		RandomAccessFile file = new RandomAccessFile(pPath, "rw");
		file.setLength(0);
		return new FileStream(file);
	}
}
