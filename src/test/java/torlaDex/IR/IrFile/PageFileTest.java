/*
 * Drives PageFile as its caller would, on pages StandInServer builds for Serial. A token carries
 * either the server file's bytes or the server itself as key file service. The tests read pages
 * into memory, from streams and to files, save and reread a page, and check refusals for changed
 * content, another customer's page, an empty path and a serial setting that no longer matches.
 */
package torlaDex.IR.IrFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import torlaDex.IR.IrFile.StandInServer.PageKind;
import torlaDex.Utility.AppDomain;
import torlaDex.Utility.CommonUtil;
import torlaDex.Utility.Exceptions;
import torlaDex.Utility.FileMode;
import torlaDex.Utility.FileStream;
import torlaDex.Utility.MemoryStream;
import torlaDex.Utility.NFile;
import torlaDex.Utility.TokenInfo;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The read and store jobs, through PageFile as a caller uses it, on pages that the
 * stand-in server issues.
 */
public class PageFileTest {
	/**
	 * Pages and settings built for OtherSerial must be refused by a PageFile set up for Serial.
	 */
	static final String Serial = "64394EEB-417859FD-23382B83-2B2BD9";
	static final String OtherSerial = "335476FD-64796A44-6144745D-705A27";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Rebuilt in setUp for every test, so each test has its own server file with a fresh random
	 * seed vector.
	 */
	private StandInServer server;
	// longer than the page's 256-byte initial vector, and not a multiple of it
	private final byte[] content = bytes(1000);

	@Before
	public void setUp() throws Exception {
		// AppDomain is process-wide, so these settings are reset before each test; the last test
		// changes the serial setting, and this undoes it.
		AppDomain.CurrentDomain.SetData("VisualizedSystemSerialNumber", Serial);
		server = new StandInServer(Serial);
		AppDomain.CurrentDomain.SetData("ServerFileCustomSSN", server.GetServerFileCustomSSN());
		AppDomain.CurrentDomain.SetData("ServerFileInternalSSN", server.GetServerFileInternalSSN());
	}

	static byte[] bytes(int pLength) {
		byte[] buf = new byte[pLength];
		// Seeded with the length, so equal lengths give equal bytes on every call and run, letting
		// tests rebuild expected values such as bytes(256).
		new Random(pLength).nextBytes(buf);
		return buf;
	}

	private PageFile withServerFile() throws Exception {
		TokenInfo token = new TokenInfo();
		token.ServerKey = server.GetServerFile();
		return new PageFile(token);
	}

	private PageFile withKeyFileService() throws Exception {
		TokenInfo token = new TokenInfo();
		token.GetServerKeyFile = server;
		return new PageFile(token);
	}

	private String store(byte[] pBytes) throws Exception {
		// Each call makes a new file in the temp folder, so one page can be stored more than once.
		File file = folder.newFile();
		Files.write(file.toPath(), pBytes);
		return file.getPath();
	}

	private byte[] readToFile(PageFile pPageFile, String pSource) throws Exception {
		String target = new File(folder.getRoot(), "out").getPath();
		pPageFile.GetPageContent(pSource, target);
		return Files.readAllBytes(Paths.get(target));
	}

	private byte[] readStreamToFile(PageFile pPageFile, byte[] pPage) throws Exception {
		String target = new File(folder.getRoot(), "out").getPath();
		pPageFile.GetPageContent(new MemoryStream(pPage), target);
		return Files.readAllBytes(Paths.get(target));
	}

	/** Runs pCall, which must throw; returns what it threw. */
	static Exception refused(Call pCall) {
		try {
			pCall.call();
		} catch (Exception e) {
			return e;
		}
		// Thrown outside the try, so a call that returns fails the test instead of being caught;
		// Errors from the call are not caught either.
		throw new AssertionError("not refused");
	}

	interface Call {
		void call() throws Exception;
	}

	@Test
	public void readsPageIntoMemoryWithServerFile() throws Exception {
		PageFile pageFile = withServerFile();
		byte[] page = server.CreatePageFile(content, PageKind.Original);

		assertArrayEquals(content, pageFile.GetPageContent(store(page)));
		FileStream fs = NFile.Open(store(page), FileMode.Open);
		try {
			assertArrayEquals(content, pageFile.GetPageContent(fs));
		} finally {
			fs.Close();
		}
		InputStream in = pageFile.GetPageContent(page);
		byte[] read = new byte[content.length];
		new DataInputStream(in).readFully(read);
		assertArrayEquals(content, read);
		// -1 after exactly content.length bytes shows the stream holds the content and nothing
		// more.
		assertEquals(-1, in.read());
	}

	@Test
	public void readsPageToFileWithServerFile() throws Exception {
		PageFile pageFile = withServerFile();
		// 100 bytes is shorter than the page's 256-byte vector, the other case beside content.
		byte[] shortContent = bytes(100);

		assertArrayEquals(content, readToFile(pageFile, store(server.CreatePageFile(content, PageKind.Original))));
		assertArrayEquals(shortContent, readStreamToFile(pageFile, server.CreatePageFile(shortContent, PageKind.Original)));
		// A None page carries its content unencoded with an MD5, and the same PageFile reads it.
		byte[] plainPage = server.CreatePageFile(content, PageKind.None);
		assertArrayEquals(content, readToFile(pageFile, store(plainPage)));
		assertArrayEquals(content, pageFile.GetPageContent(new MemoryStream(plainPage)));
	}

	@Test
	public void readsPageThroughKeyFileService() throws Exception {
		PageFile pageFile = withKeyFileService();
		byte[] page = server.CreatePageFile(content, PageKind.Original);

		assertArrayEquals(content, pageFile.GetPageContent(new MemoryStream(page)));
		assertArrayEquals(content, readToFile(pageFile, store(page)));
	}

	@Test
	public void readsAes256PageThroughKeyFileServiceOnly() throws Exception {
		final byte[] page = server.CreatePageFile(content, PageKind.AES256);
		PageFile pageFile = withKeyFileService();

		File tempDir = new File(System.getProperty("java.io.tmpdir"));
		// Counts temp files whose names start with PGF, so the reads below can be checked to leave
		// the count unchanged.
		int tempFiles = tempDir.list((pDir, pName) -> pName.startsWith("PGF")).length;

		assertArrayEquals(content, pageFile.GetPageContent(new MemoryStream(page)));
		assertArrayEquals(content, readToFile(pageFile, store(page)));
		assertEquals("temp files left", tempFiles, tempDir.list((pDir, pName) -> pName.startsWith("PGF")).length);

		final PageFile local = withServerFile();
		// A token holding only the server file handles seed key type 1, so the AES-256 page, which
		// asks for type 2, is refused.
		assertEquals("OriginalSeedKeyType(1) supported only.", refused(() -> local.GetPageContent(new MemoryStream(page))).getMessage());
	}

	@Test
	public void savesSelfEncodedPageAndReadsItBack() throws Exception {
		final PageFile pageFile = withServerFile();
		String target = new File(folder.getRoot(), "saved.page").getPath();

		// Save takes a page as a stream and writes it to target in a form the same PageFile reads
		// back by path.
		pageFile.Save(new MemoryStream(server.CreatePageFile(content, PageKind.Original)), target);
		byte[] saved = Files.readAllBytes(Paths.get(target));
		// The saved file doesn't start with the page heading, so it isn't a plain copy of the
		// page.
		assertFalse(CommonUtil.ByteEqual(saved, Constant.PageFileHeadingSTART, Constant.PageFileHeadingSTART.length));
		assertArrayEquals(content, pageFile.GetPageContent(target));
		assertArrayEquals(content, readToFile(pageFile, target));

		assertEquals("source is not a PageFile or corrupted.", refused(() -> pageFile.Save(new MemoryStream(content), target)).getMessage());
	}

	@Test
	public void refusesWrongSerialOtherServerChangedContentAndEmptyPath() throws Exception {
		final PageFile pageFile = withServerFile();

		final byte[] page = server.CreatePageFile(content, PageKind.Original);
		// Flipping one bit leaves every record intact, so only the content MD5 check can catch it.
		page[page.length - 48 - content.length] ^= 1; // the first content byte; HeadingEnd and FileEnd follow
		assertEquals("Check MD5 failed.", refused(() -> pageFile.GetPageContent(new MemoryStream(page))).getMessage());
		final PageFileBase changed = new PageFileBase(new KeyService(server.GetServerFile()));
		changed.Open(new MemoryStream(page));
		for (int i = 0; i < 2; i++) // a second read gets no unchecked content from the first
			assertEquals("Check MD5 failed.", refused(() -> changed.GetPageContentByMemory()).getMessage());
		final byte[] aesPage = server.CreatePageFile(content, PageKind.AES256);
		// AES/CBC/PKCS5 pads 1000 bytes to 1008, so this is the first ciphertext byte; in CBC that
		// garbles only the first two blocks and leaves the padding intact, so decryption finishes
		// and the SHA-256 check refuses it.
		aesPage[aesPage.length - 48 - 1008] ^= 1;
		final PageFile service = withKeyFileService();
		assertEquals("Check SHA256 failed.", refused(() -> service.GetPageContent(new MemoryStream(aesPage))).getMessage());

		final byte[] otherPage = new StandInServer(OtherSerial).CreatePageFile(content, PageKind.Original);
		// A page from another customer's server is refused as an invalid system serial.
		assertEquals(SvcFile.InvalidSystemSerialNoException.class, refused(() -> pageFile.GetPageContent(new MemoryStream(otherPage))).getClass());

		assertEquals(Exceptions.ArgumentException.class, refused(() -> pageFile.GetPageContent("")).getClass());

		AppDomain.CurrentDomain.SetData("VisualizedSystemSerialNumber", OtherSerial);
		// Once the setting differs from the server file's serial, building a PageFile is itself
		// refused.
		assertEquals("Customer System Serial Number is inconsistent!", refused(() -> withServerFile()).getMessage());
	}
}
