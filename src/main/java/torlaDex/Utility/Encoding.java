package torlaDex.Utility;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Text to and from bytes. Unicode is UTF-16LE, as in .NET.
 */
public class Encoding {
	public static final Encoding Unicode = new Encoding(StandardCharsets.UTF_16LE);

	private final Charset charset;

	private Encoding(Charset pCharset) {
		charset = pCharset;
	}

	public byte[] GetBytes(String pText) {
		return pText.getBytes(charset);
	}

	public String GetString(byte[] pBytes, int pIndex, int pCount) {
		return new String(pBytes, pIndex, pCount, charset);
	}
}
