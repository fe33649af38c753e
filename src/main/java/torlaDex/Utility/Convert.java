package torlaDex.Utility;

public class Convert {
	/**
	 * @return the bytes of a hex string, or null where the text is not hex
	 */
	public static byte[] parseHexBinary(String pHex) {
		if (pHex.length() % 2 != 0) { return null; }
		byte[] buf = new byte[pHex.length() / 2];
		for (int i = 0; i < buf.length; i++) {
			int high = Character.digit(pHex.charAt(2 * i), 16);
			int low = Character.digit(pHex.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) { return null; }
			buf[i] = (byte)(high * 16 + low);
		}
		return buf;
	}
}
