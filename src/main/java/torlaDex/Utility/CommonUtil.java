package torlaDex.Utility;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;

public class CommonUtil {
	public static void ByteCopy(byte[] pSource, byte[] pTarget, int pLength) {
		System.arraycopy(pSource, 0, pTarget, 0, pLength);
	}

	/**
	 * Copies pLength bytes from pSource at pSourceIndex to pTarget at pTargetIndex.
	 */
	public static void ByteCopy(byte[] pSource, byte[] pTarget, int pLength, int pTargetIndex, int pSourceIndex) {
		System.arraycopy(pSource, pSourceIndex, pTarget, pTargetIndex, pLength);
	}

	/**
	 * @return whether the first pLength bytes of both arrays are equal
	 */
	public static boolean ByteEqual(byte[] pA, byte[] pB, int pLength) {
		if (pA.length < pLength || pB.length < pLength) { return false; }
		for (int i = 0; i < pLength; i++) {
			if (pA[i] != pB[i]) { return false; }
		}
		return true;
	}

	/**
	 * Copies pLength bytes from pSource's position to pTarget's.
	 */
	public static void StreamCopy(Stream pSource, Stream pTarget, long pLength) throws IOException {
		byte[] buf = new byte[64 * 1024];
		while (pLength > 0) {
			int count = pSource.Read(buf, 0, (int)Math.min(buf.length, pLength));
			if (count == 0) { throw new EOFException(); }
			pTarget.Write(buf, 0, count);
			pLength -= count;
		}
	}

	/**
	 * Copies pSource from its position to its end into pTarget.
	 */
	public static void StreamFullCopy(Stream pSource, Stream pTarget) throws IOException {
		StreamCopy(pSource, pTarget, pSource.Length - pSource.Position);
	}

	/**
	 * Deletes a file, trying up to pRetryNumber times while it stays.
	 */
	public static void DeleteFileWithRetry(String pPath, int pRetryNumber) throws InterruptedException {
		File file = new File(pPath);
		for (int i = 0; i < pRetryNumber && file.exists() && !file.delete(); i++) {
			Thread.sleep(100);
		}
	}
}
