/*
 * Tests the format rules below PageFile one class at a time: Coding's in-place encode and its
 * checksum, the self-encoding, SsnUtil's serial checksum, where KeyService takes a page's server
 * key, PageFileBase's layout health check and KeyFile's version check. Data comes from
 * PageFileTest.bytes, so each run sees the same inputs.
 */
package torlaDex.IR.IrFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import torlaDex.IR.IrFile.StandInServer.PageKind;
import torlaDex.Utility.BitConverter;
import torlaDex.Utility.MemoryStream;

import java.util.Arrays;

import org.junit.Test;

/**
 * The rules the jobs rest on: the Coding and self-encodings, the customer serial's checksum, and
 * the record layout that SvcFile checks.
 */
public class FileFormatTest {
	@Test
	public void codingRoundTripsSourcesShorterEqualAndLongerThanVector() throws Exception {
		byte[] iv = PageFileTest.bytes(16);
		// 5, 16 and 40 bytes are shorter than, equal to and longer than the 16-byte vector; data
		// is a clone because Encode changes it in place, as assertFalse shows.
		for (int length : new int[] { 5, 16, 40 }) {
			byte[] plain = PageFileTest.bytes(length);
			byte[] data = plain.clone();
			byte[] checksum = Coding.Encode(data, iv);
			assertFalse(Arrays.equals(plain, data));
			Coding.Decode(data, iv, checksum);
			assertArrayEquals("length " + length, plain, data);
		}
	}

	@Test
	public void codingDecodeRefusesWrongChecksum() throws Exception {
		byte[] iv = PageFileTest.bytes(16);
		byte[] data = PageFileTest.bytes(40);
		byte[] checksum = Coding.Encode(data, iv);
		checksum[0] ^= 1;
		assertEquals("Checksum Error!", PageFileTest.refused(() -> Coding.Decode(data, iv, checksum)).getMessage());
	}

	@Test
	public void selfEncodingRoundTrips() {
		byte[] plain = PageFileTest.bytes(11);
		byte[] data = Coding.SelfEncode(plain.clone());
		assertFalse(Arrays.equals(plain, data));
		assertArrayEquals(plain, Coding.SelfDecode(data));
	}

	@Test
	public void customerSerialWithWrongChecksumDigitIsRefused() {
		assertEquals("d9NAxY#8+++", SsnUtil.CustomerVisualizedSsn2Base64(PageFileTest.Serial));
		// This serial differs from Serial only in its eighth character, and the conversion then
		// yields nothing.
		assertEquals("", SsnUtil.CustomerVisualizedSsn2Base64("64394EEC-417859FD-23382B83-2B2BD9"));
	}

	@Test
	public void serverKeyIsTakenAtTheSeedsOffsetInTheSeedVector() throws Exception {
		byte[] serverFile = new StandInServer(PageFileTest.Serial).GetServerFile();
		ServerFile sf = new ServerFile();
		sf.Open(new MemoryStream(serverFile));
		byte[] vector = sf.GetServerSeedVector();
		byte[] seed = PageFileTest.bytes(8);
		// The seed, read as an unsigned little-endian long, taken modulo the vector's length less
		// 256, picks where a 256-byte window starts, so the window always fits; for a 1024-byte
		// vector it starts in 0 to 767.
		int offset = (int)Long.remainderUnsigned(BitConverter.ToInt64(seed, 0), vector.length - 256);
		byte[] expected = Arrays.copyOfRange(vector, offset, offset + 256);
		// Encodes the window in place with the seed's MD5 as vector; the checksum is unused.
		Coding.Encode(expected, Coding.GetMD5(seed));

		KeyService keyService = new KeyService(sf.GetSystemSerialNumber(), serverFile);
		KeyFile kf = new KeyFile();
		kf.Open(new MemoryStream(keyService.GetServerKeyFile(BitConverter.ToUInt64(seed, 0), seed, Constant.OriginalSeedKeyType)));
		assertArrayEquals(expected, kf.GetServerKey());
	}

	private static boolean isHealthy(byte[] pPage) throws Exception {
		return new PageFileBase().IsFileHealthy(new MemoryStream(pPage), pPage.length);
	}

	@Test
	public void pageFileMustEndExactlyWithFileEnd() throws Exception {
		byte[] page = new StandInServer(PageFileTest.Serial).CreatePageFile(PageFileTest.bytes(100), PageKind.None);
		assertTrue(isHealthy(page));
		// An extra byte, a missing byte, or a lost last record (the FileEnd) each make the page
		// unhealthy.
		assertFalse("trailing bytes", isHealthy(Arrays.copyOf(page, page.length + 1)));
		assertFalse("truncated", isHealthy(Arrays.copyOf(page, page.length - 1)));
		assertFalse("no FileEnd", isHealthy(Arrays.copyOf(page, page.length - SvcFile.NoneValueFieldLength)));
	}

	@Test
	public void newerVersionIsRefusedOnOpen() throws Exception {
		MemoryStream ms = new MemoryStream();
		new KeyFile().Create(PageFileTest.bytes(256), ms);
		byte[] keyFile = ms.ToArray();
		// the Version record's value, "SVCV10" in UTF-16LE, starts after the heading start and a record head
		int version = Constant.KeyFileHeadingSTART.length + SvcFile.fieldHeadLength;
		// UTF-16LE gives each character two bytes, so byte 10 is the low byte of the sixth
		// character, the last digit; 1 in place of 0 makes the version newer.
		assertEquals('0', keyFile[version + 10]);
		keyFile[version + 10] = '1';
		assertEquals("Error! Version(SVCV11) is not supported.",
				PageFileTest.refused(() -> new KeyFile().Open(new MemoryStream(keyFile))).getMessage());
	}
}
