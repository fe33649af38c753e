package torlaDex.Utility;

import java.io.File;

public class FileInfo {
	/** True where the file cannot be written, or does not exist. */
	public boolean IsReadOnly;

	public FileInfo(String pPath) {
		IsReadOnly = !new File(pPath).canWrite();
	}
}
