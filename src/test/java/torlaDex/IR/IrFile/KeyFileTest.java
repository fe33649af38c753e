/*
 * Round-trips a 256-byte server key through KeyFile.Create and Open, and checks that Create
 * refuses a 255-byte key with ServerKeyLengthErrorException.
 */
package torlaDex.IR.IrFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import torlaDex.Utility.MemoryStream;

import org.junit.Test;

/**
 * Issuing a key file and reading its server key back.
 */
public class KeyFileTest {
	@Test
	public void issuesKeyFileAndReadsServerKeyBack() throws Exception {
		byte[] key = PageFileTest.bytes(256);
		MemoryStream ms = new MemoryStream();
		// A clone is passed so key stays the expected value whatever Create does to its argument.
		new KeyFile().Create(key.clone(), ms);

		KeyFile kf = new KeyFile();
		kf.Open(new MemoryStream(ms.ToArray()));
		assertArrayEquals(key, kf.GetServerKey());

		assertEquals(KeyFile.ServerKeyLengthErrorException.class,
				PageFileTest.refused(() -> new KeyFile().Create(new byte[255], new MemoryStream())).getClass());
	}
}
