package torlaDex.IR.IrFile;

import torlaDex.Utility.BitConverter;
import torlaDex.Utility.IKeyFileService;
import torlaDex.Utility.MemoryStream;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the key and page server, which can't be had here: it issues a customer's server
 * file, writes page files and answers key file requests. It writes records with SvcFile's own
 * writeHeadingInfo and writeField, and derives keys with the library's KeyService, KeyFile, Coding
 * and SsnUtil. It builds with the tests and the example, never into the library's jar.
 */
public class StandInServer implements IKeyFileService {
	/** How a page's content is stored: Coding-encoded, AES-256, or not encoded. */
	public enum PageKind { Original, AES256, None }

	private final SecureRandom random = new SecureRandom();
	private final byte[] customSsn;
	private final byte[] internalSsn;
	private final byte[] serverFile;
	private final KeyService keyService;

	/**
	 * Issues the server file of the customer whose visualized serial is pVisualizedSerial.
	 */
	public StandInServer(String pVisualizedSerial) throws Exception {
		customSsn = SsnUtil.Base64SSN2Bytes(SsnUtil.CustomerVisualizedSsn2Base64(pVisualizedSerial));
		byte[] seedVector = randomBytes(1024);
		ServerFile sf = new ServerFile();
		MemoryStream ms = new MemoryStream();
		sf.fileStream = ms;
		sf.writeHeadingInfo(); // the heading start and Version: a ServerFile writes no more of itself
		sf.writeField(SvcFile.SystemSerialNoFIELD, customSsn);
		sf.writeField(SvcFile.CodingInitialVectorFIELD, seedVector);
		sf.writeField(SvcFile.CodingInitialVectorMD5FIELD, Coding.GetMD5(seedVector));
		sf.writeField(SvcFile.HeadingEndFIELD);
		sf.writeField(SvcFile.FileEndFIELD);
		serverFile = ms.ToArray();
		internalSsn = sf.internalSystemSerialNo.clone();
		keyService = new KeyService(customSsn, serverFile);
	}

	/** The server file's bytes, for TokenInfo.ServerKey. */
	public byte[] GetServerFile() {
		return serverFile.clone();
	}

	/** The server file's SystemSerialNo, for the setting ServerFileCustomSSN. */
	public String GetServerFileCustomSSN() throws Exception {
		return SsnUtil.CustomBytesSsn2String(customSsn);
	}

	/** The server file's internal serial, for the setting ServerFileInternalSSN. */
	public String GetServerFileInternalSSN() throws Exception {
		return SsnUtil.CustomBytesSsn2String(internalSsn);
	}

	/** Seed key type 2, which AES-256 pages ask for, gets the same key derivation as type 1. */
	@Override
	public byte[] get(byte[] pSeed, byte pSeedKeyType) throws Exception {
		return keyService.GetServerKeyFile(BitConverter.ToUInt64(pSeed, 0), pSeed, Constant.OriginalSeedKeyType);
	}

	/**
	 * Writes a page file that holds pContent.
	 */
	public byte[] CreatePageFile(final byte[] pContent, final PageKind pKind) throws Exception {
		PageFileBase page = new PageFileBase() {
			@Override
			protected void writeHeadingBody() throws Exception {
				writeField(SystemSerialNoFIELD, customSsn);
				writeField(KeyServiceFileSSNFIELD, internalSsn);
				writeField(DocumentIDFIELD, BitConverter.GetBytes(1L));
				writeField(DocumentPageNumberFIELD, BitConverter.GetBytes(1));
				writeField(PageContentEncodeFlagFIELD, new byte[] { (byte)(pKind == PageKind.None ? 0 : 1) });
				if (pKind == PageKind.None) {
					writeField(PageContentMD5FIELD, Coding.GetMD5(pContent));
					writeField(PageContentFIELD, pContent);
					return;
				}
				byte[] key = pageServerKey(internalSystemSerialNo);
				byte[] iv = randomBytes(256);
				byte[] encodedIv = iv.clone();
				byte[] ivChecksum = Coding.Encode(encodedIv, key);
				writeField(CodingInitialVectorFIELD, encodedIv);
				writeField(CodingInitialVectorChecksumFIELD, ivChecksum);
				writeField(CodingInitialVectorMD5FIELD, Coding.GetMD5(iv));
				if (pKind == PageKind.Original) {
					byte[] content = pContent.clone();
					writeField(PageContentMD5FIELD, Coding.GetMD5(content));
					writeField(PageContentEncodeChecksumFIELD, Coding.Encode(content, iv));
					writeField(PageContentFIELD, content);
				} else {
					Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
					cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Coding.GetSHA256(key), "AES"),
							new IvParameterSpec(Coding.GetMD5(Coding.GetSHA256(iv))));
					writeField(PageContentLengthFIELD, BitConverter.GetBytes((long)pContent.length));
					writeField(PageContentSHA256FIELD, Coding.GetSHA256(pContent));
					writeField(PageAES256EncodeContentFIELD, cipher.doFinal(pContent));
				}
			}

			@Override
			protected void writeHeadingEndnOthers() throws Exception {
				super.writeHeadingEndnOthers();
				writeField(FileEndFIELD);
			}
		};
		MemoryStream ms = new MemoryStream();
		page.fileStream = ms;
		page.writeHeadingInfo();
		return ms.ToArray();
	}

	// The key a reader derives for a page: its seed is the page's internal serial with the high four
	// bytes XORed with the low four (PageFileBase.genServerSeed), which is the serial's DateTime.
	private byte[] pageServerKey(byte[] pPageSsn) throws Exception {
		byte[] seed = BitConverter.GetBytes(SsnUtil.FileSSN2DateTime(pPageSsn).ToBinary());
		KeyFile kf = new KeyFile();
		kf.Open(new MemoryStream(get(seed, Constant.OriginalSeedKeyType)));
		return kf.GetServerKey();
	}

	private byte[] randomBytes(int pLength) {
		byte[] buf = new byte[pLength];
		random.nextBytes(buf);
		return buf;
	}
}
