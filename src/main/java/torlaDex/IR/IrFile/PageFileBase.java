/*
 * Reads an encoded page file and gives back its page content, checked against hashes stored in its
 * header. The overridden parsing hooks record the header values as they are read: serial numbers,
 * the encoded vector and its checksum and MD5, content hashes, flags, and the offset and length of
 * the content bytes in fileStream. readHeadingInfo then checks the header's two serial numbers
 * against values taken from the key service. A content request first decodes the vector through
 * decodeInitialVector. That step fetches the server key with retries through getServerKey. The
 * request then XOR-decodes (Original) or AES-decrypts (AES256) into a buffer or a file, and the
 * result must pass an MD5 or SHA-256 check. A key service must be set before the header is read,
 * and the header must be read before any content getter runs.
 */
package torlaDex.IR.IrFile;

import torlaDex.Utility.AppDomain;
import torlaDex.Utility.BitConverter;
import torlaDex.Utility.CommonUtil;
import torlaDex.Utility.Encoding;
import torlaDex.Utility.Exceptions;
import torlaDex.Utility.FileMode;
import torlaDex.Utility.FileStream;
import torlaDex.Utility.IKeyFileService;
import torlaDex.Utility.MemoryStream;
import torlaDex.Utility.Messenger;
import torlaDex.Utility.NFile;
import torlaDex.Utility.SeekOrigin;
import torlaDex.Utility.Trace;
import torlaDex.Utility.TraceLevel;
import torlaDex.Utility.TraceLog;
import torlaDex.Utility.string;
import torlaDex.Utility.ulong;

import java.io.File;
import java.io.IOException;

/**
 * This type only reads: writeHeadingBody always throws. An instance needs a KeyService or an
 * IKeyFileService, set through a constructor or a setter, before the header is read.
 */
class PageFileBase extends SvcFile
{

	///
	/// <summary>
	/// 取PageFile的檔案起始識別資料
	/// </summary>
	/// <returns>起始識別資料</returns>
	@Override
	protected byte[] getHeadingSTART()
	{
		return Constant.PageFileHeadingSTART;
	}

	///
	/// <summary>
	/// 取該檔案允許的類型欄位，作為判斷所使用。
	/// </summary>
	/// <returns>PageFile允許的類型欄位</returns>
	@Override
	protected int[] GetAllPossibleEndFields()
	{
		return allPossibleEndFields;
	}

	// 該檔案允許的類型欄位
	private int[] allPossibleEndFields = { FileEndFieldCODE };

	// 外部設定的自訂義系統序號
	private byte[] customSystemSerialNo;
	// 檔頭讀入的自訂義系統序號
	private byte[] readinCustomSystemSerialNo;
	// 檔頭讀入的Key與Index伺服器的系統序號
	private byte[] readinKeyServiceSSN;

	private ulong docID; // 文件ID
	private int pageNumber; // 頁數
	private String contentAttribute; // 文件屬性
	/**
	 * Holds the encoded vector from the header until decodeInitialVector replaces it with the
	 * decoded copy; initialVectorDecoded tells which form it holds.
	 */
	private byte[] initialVector; // 編碼的起始向量
	private byte[] initialVectorChecksum; // 編碼起始向量的檢查碼
	/**
	 * Compared with the MD5 of the decoded vector to show the fetched server key was the right
	 * one.
	 */
	private byte[] initialVectorMD5; // 編碼起始向量的MD5

	/**
	 * Cache filled only by the no-argument GetPageContentByMemory, and only after decoding and the
	 * hash check have succeeded.
	 */
	private byte[] pageContent; // 頁資料
	/**
	 * Set by either content field or by the explicit length field; for AES256 it is the plaintext
	 * length handed to the decrypter, not the stored byte count.
	 */
	private int pageContentLength; // 頁原始資料長度
	/**
	 * Set only by the AES256 content field; it is the number of ciphertext bytes read from the
	 * file.
	 */
	private int pageEncryptedContentLength; // 頁加密後資料長度
	/**
	 * Offset in fileStream where the content field parsed last begins; every content getter seeks
	 * here before reading.
	 */
	private long pageContentPosition; // 頁資料位置
	private FileStream pageContentFileStream; // 頁資料檔案串流

	/**
	 * Used with the decoded vector by Coding.Decode on the Original path only.
	 */
	private byte[] contentChecksum; // 頁資料檢查碼
	private byte[] contentMD5; // 頁資料MD5
	/**
	 * Compared only on the two AES256 paths, after decryption.
	 */
	private byte[] contentSHA256; // 頁資料SHA256
	private byte[] encodeContentMD5; // 頁資料編碼過後的MD5
	/**
	 * Assigned as a side effect of decodeInitialVector; the AES256 paths hash it into the cipher
	 * key, so it stays null until that call has run for an encoded page.
	 */
	private byte[] pageServerKey; // 伺服器上的帳號加密金鑰

	private boolean encodeContentFlag; // 頁資料是否經過編碼?
	/**
	 * Makes decodeInitialVector do the server lookup and the vector replacement once per opened
	 * file; initialObject resets it.
	 */
	private boolean initialVectorDecoded; // 起始向量是原始資料，或編碼的資料?
	private boolean setEncodeContentFlag; // 用於設定是否對頁資料進行編碼
	private boolean assignEncodeContentFlag; // 用於設定是否使用自訂的編碼設定值

	private String pageFileName; // 該頁對應的IR檔名

	// 預設頁資料可以進行進行編碼的最大內容長度
	private int defaultMaxPageEncodeSize = 8388608;
	// 預設頁資料記憶體存放最大內容長度
	private int defaultMaxPageMemorySize = (int) Constant.DefaultMaxPageMemorySize;
	// 預設頁資料是否必須進行編碼
	private boolean defaultEncodeContentFlag = true;
	// 伺服器端的Key伺服器資料存取重試次數
	private int defaultServerKeyRetryNumber = 10;

	// 服務提供物件
	private KeyService svcFileService;
	// KeyFile的存取服務物件
	private IKeyFileService keyFileService;

	// 伺服器端的Key與Index伺服器系統使用的內部SSN
	private byte[] serverFileInternalSSN;
	// 伺服器端的Key與Index伺服器系統使用的SSN
	private byte[] serverFileCustomSSN;

	/**
	 * Recomputed from encodingType just before each content read and passed to the key services,
	 * so the key lookup depends on which content field the header held.
	 */
	private byte seedKeyType = Constant.OriginalSeedKeyType;

	private String sourceFilePath = string.Empty;

	///
	/// <summary>
	/// 指定頁資料的存取方式
	/// </summary>
	private SourceType sourceType;

	enum SourceType
	{
		///
		/// <summary>
		/// 頁資料存放在IR檔內
		/// </summary>
		Memory,

		///
		/// <summary>
		/// 頁資料獨立在IR檔外
		/// </summary>
		File
	}

	private long contentSize;
	/**
	 * Starts as Original; whichever content field is parsed last decides the value, and only
	 * parsingPageAES256EncodeContentFIELD sets AES256.
	 */
	private EncodingType encodingType = EncodingType.Original;

	enum EncodingType
	{
		///
		/// <summary>
		/// 傳統加密方式
		/// </summary>
		Original,

		///
		/// <summary>
		/// AES256加密方式
		/// </summary>
		AES256
	}

	/// <summary>
	/// 建構函式
	/// </summary>
	public PageFileBase()
	{
		// Each setting from the application domain data replaces its field default only when
		// present and non-empty; a non-numeric value makes Integer.parseInt throw
		// NumberFormatException out of the constructor.
		AppDomain app = AppDomain.CurrentDomain;

		// 取得組態檔中各項常數值
		String s = app.GetData("DefaultMaxPageEncodeSize");
		if (string.IsNullOrEmpty(s) == false)
			defaultMaxPageEncodeSize = Integer.parseInt(s);

		s = app.GetData("DefaultMaxPageMemorySize");
		if (string.IsNullOrEmpty(s) == false)
			defaultMaxPageMemorySize = Integer.parseInt(s);

		s = app.GetData("DefaultEncodeContentFlag");
		// Boolean.parseBoolean yields false for any text other than "true" in any letter case, so
		// an unrecognised value turns the default off instead of failing.
		if (string.IsNullOrEmpty(s) == false)
			defaultEncodeContentFlag = Boolean.parseBoolean(s);

		s = app.GetData("DefaultServerKeyRetryNumber");
		// This count bounds the retry loop in getServerKey; with zero or a negative value no
		// attempt is made.
		if (string.IsNullOrEmpty(s) == false)
			defaultServerKeyRetryNumber = Integer.parseInt(s);
	}

	///
	/// <summary>
	/// 建構函式
	/// </summary>
	/// <param name="pSvcFileService">主要的服務提供者物件</param>
	public PageFileBase(KeyService pSvcFileService) throws Exception
	{
		// 使用預設值起始物件
		this();
		// The configuration has already been loaded by this(), so a null service fails here before
		// any service call is made.
		if (pSvcFileService == null)
			throw new Exceptions.ArgumentNullException("pSvcFileService");

		// 設定服務提供者物件
		SetSvcFileService(pSvcFileService);
	}

	///
	/// <summary>
	/// 建構函式
	/// </summary>
	/// <param name="pKeyFileService">IKeyFileService key服務物件</param>
	public PageFileBase(IKeyFileService pKeyFileService) throws Exception
	{
		// 使用預設值起始物件
		this();
		if (pKeyFileService == null)
			throw new Exceptions.ArgumentNullException("pKeyFileService");

		// 設定KeyFile資料存取物件
		SetKeyFileService(pKeyFileService);
	}

	///
	/// <summary>
	/// 起始物件變數
	/// </summary>
	@Override
	protected void initialObject()
	{
		// Base state is reset first, then this class's parse results; the services, the server
		// SSNs and customSystemSerialNo set by callers are not touched, so they carry over to the
		// next file.
		super.initialObject();

		// 清除物件變數的內容
		readinCustomSystemSerialNo = null;
		readinKeyServiceSSN = null;
		docID = new ulong();
		// -1 means no page-number field has been parsed yet.
		pageNumber = -1;
		contentAttribute = string.Empty;
		pageContentLength = 0;
		pageEncryptedContentLength = 0;
		pageContentFileStream = null;
		pageContentPosition = 0;
		pageContent = null;
		initialVector = null;
		pageServerKey = null;
		contentChecksum = null;
		initialVectorChecksum = null;
		contentMD5 = null;
		contentSHA256 = null;
		initialVectorMD5 = null;
		initialVectorDecoded = false;
		setEncodeContentFlag = false;
		assignEncodeContentFlag = false;
		pageFileName = string.Empty;
	}

	///
	/// <summary>
	/// 取檔頭中使用者自訂義的系統序號。該序號由檔頭中讀取而得。
	/// </summary>
	/// <returns>使用者自訂義的系統序號</returns>
	public byte[] GetSystemSerialNumber()
	{
		// 如果檔案未開啟，則傳回null
		if (isOpened == false)
			return null;

		// 從檔頭中取得SSN
		byte[] buf = new byte[readinCustomSystemSerialNo.length];

		// 複製自訂義系統序號
		CommonUtil.ByteCopy(readinCustomSystemSerialNo, buf, buf.length);

		// 傳回序號內容
		return buf;
	}

	///
	/// <summary>
	/// 設定使用者自訂義的系統序號。
	/// 此序號內容可由使用者自行定義，可依據不同的應用進行設定。
	/// </summary>
	/// <param name="pCustomSystemSerialNo">使用者自訂義的系統序號</param>
	public void SetCustomSystemSerialNo(byte[] pCustomSystemSerialNo) throws Exception
	{
		// 檔案已開啟，則此函式什麼都不作
		if (isOpened)
			return;

		// 檢查傳遞的物件座標
		if (pCustomSystemSerialNo == null)
			throw new Exceptions.ArgumentNullException("pCustomSystemSerialNo");

		// Stores a copy so that later changes to the caller's array do not change the stored
		// serial; while a file is open the setter returns before reaching here.
		customSystemSerialNo = new byte[pCustomSystemSerialNo.length];
		CommonUtil.ByteCopy(pCustomSystemSerialNo, customSystemSerialNo, customSystemSerialNo.length);
	}

	///
	/// <summary>
	/// 設定服務提供者物件
	/// </summary>
	/// <param name="pSvcFileService">所提供的服務物件</param>
	public void SetSvcFileService(KeyService pSvcFileService) throws Exception
	{
		// 檢查傳入的物件是否存在
		if (pSvcFileService == null)
			throw new Exceptions.ArgumentNullException("pSvcFileService");

		// Both server-side serial numbers are fetched once here; readHeadingInfo later compares
		// the header's serials against them.
		svcFileService = pSvcFileService;

		// 取得伺服器端的內部系統序號
		serverFileInternalSSN = svcFileService.GetMyInternalSystemSerialNumber();
		// 取得伺服器端的系統序號
		serverFileCustomSSN = svcFileService.GetSystemSerialNo();

		// 紀錄日誌
		TraceLog.WriteLine(TraceLevel.Info, "PageFile SetSvcFileService");
	}

	///
	/// <summary>
	/// 設定KeyFile資料存取物件
	/// </summary>
	/// <param name="pKeyFileService">指定的KeyFile儲存物件</param>
	public void SetKeyFileService(IKeyFileService pKeyFileService) throws Exception
	{
		// 檢查資料的合法性
		if (pKeyFileService == null)
			throw new Exceptions.ArgumentNullException("pKeyFileService");

		// 設定資料存取物件
		keyFileService = pKeyFileService;

		// 取得自訂義系統的內部SSN
		serverFileInternalSSN = SsnUtil
				.Base64SSN2Bytes(AppDomain.CurrentDomain.GetData("ServerFileInternalSSN"));

		// 取得Key檔案的SSN
		serverFileCustomSSN = SsnUtil
				.Base64SSN2Bytes(AppDomain.CurrentDomain.GetData("ServerFileCustomSSN"));

		// 紀錄日誌
		TraceLog.WriteLine(TraceLevel.Info, "PageFile pKeyFileService");
	}

	///
	/// <summary>
	/// 取文件的唯一號碼。
	/// </summary>
	/// <returns>傳回文件的唯一號碼資料</returns>
	public ulong DocumentID()
	{
		return docID;
	}

	///
	/// <summary>
	/// 取該頁資料在文件中的頁面編號。
	/// </summary>
	/// <returns>傳回頁面編號</returns>
	public int PageNumber()
	{
		return pageNumber;
	}

	///
	/// <summary>
	/// 取得文件的屬性資料。
	/// </summary>
	/// <returns>傳回屬性字串</returns>
	public String ContentAttribute()
	{
		return contentAttribute;
	}

	///
	/// <summary>
	/// 是否對內容進行編碼(加密)。
	/// </summary>
	/// <param name="pValue">是否進行編碼(加密)的參數</param>
	public void SetEncodeContentFlag(boolean pValue)
	{
		// 設定是否進行編碼(加密)的旗標
		setEncodeContentFlag = pValue;
		// 表示使用外部指定的編碼(加密)資料
		assignEncodeContentFlag = true;
	}

	///
	/// <summary>
	/// 取得該頁資料是否進行編碼(加密)的旗標。
	/// </summary>
	/// <returns>目前是否進行編碼(加密)</returns>
	public boolean EncodeContentFlag()
	{
		return encodeContentFlag;
	}

	///
	/// <summary>
	/// 取得該頁面的IR檔檔名
	/// </summary>
	/// <returns>對應的IR檔檔名</returns>
	public String PageFileName()
	{
		return pageFileName;
	}

	///
	/// <summary>
	/// 取指定頁面的內容長度
	/// </summary>
	/// <returns>原始頁面長度</returns>
	public int PageContentLength()
	{
		// For AES256 pages this is the decrypted length; the ciphertext length is kept separately
		// in pageEncryptedContentLength.
		return pageContentLength;
	}

	///
	/// <summary>
	/// 透過記憶體取得PageFile的內容。
	/// </summary>
	/// <returns>PageContent位元內容</returns>
	public byte[] GetPageContentByMemory() throws Exception
	{
		// 如果檔案沒有開啟，則直接傳回
		if (isOpened == false)
			return null;
		// 如果該頁資料的長度超過預設的容許值，則傳回null
		else if (pageContentLength > defaultMaxPageMemorySize)
			return null;
		// 如果頁長度小於或等於0，則不進行處理
		else if (pageContentLength <= 0)
			return null;
		// 如果頁資料尚未建立，則進行建立指定的緩衝記憶體資源
		else if (pageContent == null)
		{
			// 建立指定長度大小的緩衝記憶體，解碼並檢查通過後才保留
			byte[] buf = new byte[pageContentLength];
			// Decoding into a local buffer first means a failed check throws before pageContent is
			// assigned, so a bad read is never cached and the next call tries again.
			GetPageContentByMemory(buf);
			pageContent = buf;
		}

		// 傳遞頁資料
		return pageContent;
	}

	///
	/// <summary>
	/// 取得頁資料內容
	/// </summary>
	/// <param name="pContentBuffer">由外部由指定的緩衝記憶體</param>
	/// <returns>傳遞緩衝記憶體參數</returns>
	public byte[] GetPageContentByMemory(byte[] pContentBuffer) throws Exception
	{
		// 如果檔案沒有開啟，則直接傳回
		if (isOpened == false)
			return null;
		// 如果指定參數不存在，則引發例外狀況
		else if (pContentBuffer == null)
			throw new Exceptions.ArgumentNullException("pContentBuffer");
		// 如果指定的緩衝區長度不等於原始頁內容長度，則引發例外狀況
		else if (pContentBuffer.length != pageContentLength)
			throw new BufferLengthNotEqualContentsException(String.valueOf(pContentBuffer.length));
		// 如果頁長度小於或等於0，則不進行處理
		else if (pageContentLength <= 0)
			return null;

		// 設定編碼類型
		seedKeyType = (encodingType == EncodingType.Original ? Constant.OriginalSeedKeyType
				: Constant.SecondSeedKeyType);

		TraceLog.WriteLine(TraceLevel.Info, "GetPageContentByMemory: EncodingType=" + encodingType.toString());

		// 解碼起始向量
		decodeInitialVector();

		// 傳回指定記憶體參數
		switch (encodingType)
		{
			case Original:
				// Original content has the plaintext length, so it is read into the caller's
				// buffer and decoded in place.
				return getOriginalPageContentByMemory(pContentBuffer);

			case AES256:
				// AES256 content is read into its own ciphertext buffer and decrypted into the
				// caller's buffer.
				return getAES256PageContentByMemory(pContentBuffer);

			default:
				// Cannot be reached with the two enum values; it returns null like the early exits
				// above.
				return null;
		}
	}

	// 透過AES256取得頁資料
	private byte[] getAES256PageContentByMemory(byte[] pContentBuffer)
		throws Exception {

		// The ciphertext can be longer than pageContentLength because CBC with PKCS7 padding pads
		// to the 16-byte block size; for example, 100 plaintext bytes become 112.
		byte[] aes256Buffer = new byte[pageEncryptedContentLength];

		// 從檔案取出AES256內容
		fileStream.Seek(pageContentPosition, SeekOrigin.Begin);
		// A short read means the file ends before the length that the field recorded.
		if (fileStream.Read(aes256Buffer, 0, pageEncryptedContentLength) < pageEncryptedContentLength)
			throw new UnexpectedEndOfFileException();

		if (encodeContentFlag)
		{
			// SHA-256 of the server key gives the 32 bytes AES-256 needs. Both inputs here are
			// only valid after decodeInitialVector, which the public caller runs first.
			byte[] key = Coding.GetSHA256(pageServerKey);
			// The MD5 of the SHA-256 of the decoded vector gives the 16-byte IV the AES block size
			// needs.
			byte[] iv = Coding.GetMD5(Coding.GetSHA256(initialVector));

			// 解密AES256檔案
			Aes256Helper.DecryptAes256CbcPkcs7(aes256Buffer, pContentBuffer, pageContentLength, key,
					iv);

			// 檢查SHA256
			if (CommonUtil.ByteEqual(contentSHA256, Coding.GetSHA256(pContentBuffer),
					contentSHA256.length) == false)
				throw new PageContentErrorException("Check SHA256 failed.");

			return pContentBuffer;
		}
		else
			throw new Exception("Internal encodeContentFlag is false.");

	}

	// 取得原始的頁資料(自訂義加密方式)
	private byte[] getOriginalPageContentByMemory(byte[] pContentBuffer)
		throws Exception {
		// 透過page content的地方，取得頁面資料
		fileStream.Seek(pageContentPosition, SeekOrigin.Begin);
		// Reads the encoded bytes straight into the caller's buffer; Coding.Decode below then
		// works on them in place.
		if (fileStream.Read(pContentBuffer, 0, pageContentLength) < pageContentLength)
			throw new UnexpectedEndOfFileException();

		boolean checkMD5 = true;
		// 如果頁面資料經過編碼，進行解碼處理
		if (encodeContentFlag)
		{

			// 解碼頁面資料
			Coding.Decode(pContentBuffer, initialVector, contentChecksum);
		}

		// 檢查MD5
		if (checkMD5)
		{
			// Compares the first contentMD5.length bytes of the MD5 of the decoded bytes, so a
			// wrong vector, a wrong checksum or damaged content all end in the same exception.
			if (CommonUtil.ByteEqual(contentMD5, Coding.GetMD5(pContentBuffer), contentMD5.length) == false)
				throw new PageContentErrorException("Check MD5 failed.");
		}

		return pContentBuffer;
	}

	// 針對相同長度的緩衝區進行解碼作業
	private void decodeEqualLength(byte[] pSource, byte[] pInitialVector, int pLength)
	{
		// XORs the first pLength bytes of pSource in place with the vector; both arrays need at
		// least pLength bytes. Example: 0x5A ^ 0x0F gives 0x55, and XOR with 0x0F again restores
		// 0x5A.
		for (int Index = 0; Index < pLength; ++Index)
			pSource[Index] = (byte) (pSource[Index] ^ pInitialVector[Index]);
	}

	/// <summary>
	/// 透過檔案來取得頁資料<br/>
	/// <br/>
	/// 當傳遞檔名不存在時，會自動建立該檔案，但不用事前建立一個檔案
	/// </summary>
	/// <param name="pFilePath">保存內容的檔案路徑</param>
	public void GetPageContentByFile(String pFilePath) throws Exception
	{
		// 檔案是否已經開啟
		if (isOpened == false)
			throw new FileIsNotOpenedException();

		// 設定編碼類型
		seedKeyType = (encodingType == EncodingType.Original ? Constant.OriginalSeedKeyType
				: Constant.SecondSeedKeyType);

		TraceLog.WriteLine(TraceLevel.Info, "GetPageContentByFile: EncodingType=" + encodingType.toString());

		// 解碼起始向量
		decodeInitialVector();

		// 透過檔案取得頁面內容
		switch (encodingType)
		{
			case Original:
				getOriginalPageContentByFile(pFilePath);
				break;

			case AES256:
				getAES256PageContentByFile(pFilePath);
				break;

			default:
				// Unlike the memory variant, which returns null in this case, the file variant
				// throws.
				throw new PageContentErrorException("EncodingType not defined.");
		}
	}

	// 透過AES256的方式取得PageContent
	private void getAES256PageContentByFile(String pFilePath) throws Exception {

		// Checked before the key is hashed or any temporary file is created.
		if (!encodeContentFlag)
			throw new Exception("Internal encodeContentFlag is false.");

		byte[] key = Coding.GetSHA256(pageServerKey);
		byte[] iv = Coding.GetMD5(Coding.GetSHA256(initialVector));

		// 取得臨時檔案名稱
		File temp = File.createTempFile("PGF", ".tmp");
		String tempFilePath = temp.getPath();
		FileStream tempfs = null;

		try
		{
			// 開啟臨時檔案
			tempfs = NFile.Create(tempFilePath);

			// 複製資料到臨時檔案
			fileStream.Seek(pageContentPosition, SeekOrigin.Begin);
			// Copies exactly pageEncryptedContentLength bytes starting at the content offset.
			CommonUtil.StreamCopy(fileStream, tempfs, pageEncryptedContentLength);
			tempfs.Flush();
		}
		finally
		{
			if (tempfs != null)
			{
				// Closed in finally so the handle is released even when the copy fails, and before
				// the decrypter opens the same path.
				tempfs.close();
			}
		}

		// 解密AES256檔案
		Aes256Helper.DecryptAes256CbcPkcs7(tempFilePath, pFilePath, pageContentLength,
				key, iv);

		// 刪除臨時檔案
		CommonUtil.DeleteFileWithRetry(tempFilePath, 5);

		// Reopens the written output to hash it; a failed SHA-256 check throws but leaves the
		// decrypted file at pFilePath.
		FileStream fs = null;
		try
		{
			// 開啟目的檔案
			fs = NFile.Open(pFilePath, FileMode.Open);

			// 檢查SHA256
			if (CommonUtil.ByteEqual(contentSHA256, Coding.GetSHA256(fs), contentSHA256.length) == false)
				throw new PageContentErrorException("Check SHA256 failed.(File)");

		}
		finally
		{
			// 釋放檔案資源
			if (fs != null)
				fs.close();
		}
	}

	// 透過Original的方式取得PageContent
	private void getOriginalPageContentByFile(String pFilePath) throws Exception {
		boolean checkMD5 = true;

		FileStream fs = null;
		try
		{
			// Output bytes are placed through explicit Position values, so blocks can be written
			// out of order.
			fs = NFile.Create(pFilePath);

			// 處理編碼內容
			if (encodeContentFlag)
			{
				// The vector length is the block size. Stored block k is XORed with stored block
				// k-1, and block 0 with the decoded vector itself.
				byte[] sourcebuf = new byte[initialVector.length];
				byte[] ivbuf = new byte[initialVector.length];
				// Example: 20 content bytes with an 8-byte vector give times 2 and rest 4. Bytes
				// 16..19 are XORed with stored bytes 8..11, block 1 (8..15) with stored block 0,
				// and block 0 with the vector.
				int rest = pageContentLength % initialVector.length;
				int times = pageContentLength / initialVector.length;

				// 處理倒數第一個資料
				if (rest > 0)
				{
					// 取得倒數第一個資料
					fileStream.Seek(pageContentPosition + pageContentLength - rest,
							SeekOrigin.Begin);
					if (fileStream.Read(sourcebuf, 0, rest) < rest)
						throw new UnexpectedEndOfFileException();

					// 取得對應的向量
					if (times > 0)
					{
						// The key for a partial tail is the first rest bytes of the last full
						// stored block; with no full block (times 0) the vector itself is used.
						fileStream.Seek(
								pageContentPosition + pageContentLength - initialVector.length - rest,
								SeekOrigin.Begin);
						if (fileStream.Read(ivbuf, 0, rest) < rest)
							throw new UnexpectedEndOfFileException();
					}
					else
						CommonUtil.ByteCopy(initialVector, ivbuf, initialVector.length);

					// 解碼該字串
					decodeEqualLength(sourcebuf, ivbuf, rest);

					// 寫入解碼後的資料到檔案
					fs.Position = pageContentLength - rest;
					fs.Write(sourcebuf, 0, rest);
				}

				// 以大於2開始到第一個為止，依序解碼檔案
				for (int Index = times - 1; Index > 0; --Index)
				{
					// 取得該位置的資料
					fileStream.Seek(pageContentPosition + (Index * initialVector.length),
							SeekOrigin.Begin);
					// Every XOR input is read from the stored encoded bytes, never from fs, so
					// walking from the last full block down to block 1 gives the same result as a
					// forward pass.
					if (fileStream.Read(sourcebuf, 0, initialVector.length) < initialVector.length)
						throw new UnexpectedEndOfFileException();

					// 取得該向量資料
					fileStream.Seek(
							pageContentPosition + ((Index - 1) * initialVector.length),
							SeekOrigin.Begin);
					if (fileStream.Read(ivbuf, 0, initialVector.length) < initialVector.length)
						throw new UnexpectedEndOfFileException();

					// 進行解碼
					decodeEqualLength(sourcebuf, ivbuf, initialVector.length);

					// 寫入檔案中
					fs.Position = Index * initialVector.length;
					fs.Write(sourcebuf, 0, initialVector.length);
				}

				// 如果存在第 1 個資料
				if (times > 0)
				{
					// 取得該項資料
					fileStream.Seek(pageContentPosition, SeekOrigin.Begin);
					// Block 0 has no stored block before it, so the decoded vector is its key.
					if (fileStream.Read(sourcebuf, 0, initialVector.length) < initialVector.length)
						throw new UnexpectedEndOfFileException();

					// 進行解碼
					decodeEqualLength(sourcebuf, initialVector, initialVector.length);

					// 寫入檔案中
					fs.Position = 0;
					fs.Write(sourcebuf, 0, initialVector.length);
				}
			}
			else
			{
				// 處理未編碼的頁資料內容
				byte[] readinBuffer = new byte[defaultMaxPageMemorySize];
				// Unencoded content is copied in chunks of at most defaultMaxPageMemorySize bytes;
				// for example, a 25-byte page with a 10-byte buffer copies 10, 10 and then 5
				// bytes.
				int countdown = pageContentLength;
				int reading;

				// 取得頁面拷貝位置
				fileStream.Seek(pageContentPosition, SeekOrigin.Begin);

				// 讀入所有資料內容
				while (countdown > 0)
				{
					reading = (countdown > readinBuffer.length) ? readinBuffer.length : countdown;

					// 讀入資料內容
					if (fileStream.Read(readinBuffer, 0, reading) < reading)
						throw new UnexpectedEndOfFileException();

					// 寫入資料到目的檔案中
					fs.Write(readinBuffer, 0, reading);

					// 設定還需要讀取的大小
					countdown -= reading;
				}
			}

			// 檢查MD5的答案
			fs.Flush();
			// A zero-length page skips the hash. The flush and the rewind make the MD5 read the
			// just-written output from its first byte.
			if (pageContentLength > 0)
			{
				fs.Seek(0, SeekOrigin.Begin);
				if (checkMD5)
				{
					// This failure is a plain Exception, not PageContentErrorException, so code
					// that catches only the latter will not see it.
					if (CommonUtil.ByteEqual(contentMD5, Coding.GetMD5(fs), contentMD5.length) == false)
						throw new Exception("Fatal! Checking Page Content Error.");
				}
			}
		}
		finally
		{
			// 釋放檔案資源
			if (fs != null)
				fs.Close();
		}
	}

	///
	/// <summary>
	/// 產生伺服器端金鑰使用的seed內容(8位元組)
	/// </summary>
	/// <param name="pSeed">由檔頭記錄的8位元組seed資料</param>
	/// <returns>傳遞pSeed參數內容</returns>
	private byte[] genServerSeed(byte[] pSeed)
	{
		// 8Byte XOR
		pSeed[7] = (byte) (pSeed[7] ^ pSeed[0]);
		// Each byte of the upper half is XORed with its mirror in the lower half, in place. For
		// seed bytes 01..08, byte 7 becomes 08^01=09, byte 6 07^02=05, byte 5 06^03=05 and byte 4
		// 05^04=01, while bytes 0..3 stay unchanged. The array needs at least 8 bytes.
		pSeed[6] = (byte) (pSeed[6] ^ pSeed[1]);
		pSeed[5] = (byte) (pSeed[5] ^ pSeed[2]);
		pSeed[4] = (byte) (pSeed[4] ^ pSeed[3]);

		// 傳遞必要的SSN記錄
		return pSeed;
	}

	///
	/// <summary>
	/// 寫入PageFile檔頭內容(並未支援)
	/// </summary>
	@Override
	protected void writeHeadingBody() throws Exception
	{
		// Any call throws, so page files cannot be written through this type.
		throw new Exceptions.NotImplementedException();
	}

	///
	/// <summary>
	/// 透過Key伺服器的服務，取得指定序號的server key
	/// </summary>
	/// <param name="pSeed">8Bytes的種子資料</param>
	/// <returns>傳回該位使用者的server key</returns>
	private byte[] getServerKey(byte[] pSeed) throws Exception
	{
		// Keeps the latest failure so that, once every attempt has failed, that exception is
		// rethrown to the caller.
		Exception finalException = null;
		// 取得傳遞的參數
		byte[] seed = new byte[pSeed.length];
		// genServerSeed edits its argument in place, so it works on a copy and the caller's serial
		// number stays intact.
		CommonUtil.ByteCopy(pSeed, seed, pSeed.length);

		this.genServerSeed(seed);

		// 依重試次數取得相關的資料
		for (int i = 0; i < defaultServerKeyRetryNumber; ++i)
		{
			// keyFileService is used when set; otherwise the request goes to svcFileService, which
			// also receives the first eight seed bytes converted by BitConverter.ToUInt64. Any
			// exception, from the service or from parsing the key file, counts as a failed
			// attempt, and the next attempt starts at once with no delay.
			try
			{
				// 存放KeyFile內容的位元陣列
				byte[] buf;

				// 取得KeyFile
				if (keyFileService != null)
				{
					// 透過keyFileService取得
					buf = keyFileService.get(seed, seedKeyType);
				}
				else
				{
					// 透過svcFileService取得
					buf = svcFileService.GetServerKeyFile(BitConverter.ToUInt64(seed, 0), seed,
							seedKeyType);
				}

				// 取得Key檔案內容
				KeyFile kf = null;
				try
				{
					kf = new KeyFile();

					// 建立KeyFile記憶體資源
					MemoryStream ms = null;
					try
					{
						// The return inside the nested try still runs both finally blocks, closing
						// the memory stream and then the key file before the key reaches the
						// caller.
						ms = new MemoryStream(buf);

						// 開啟KeyFile
						kf.Open(ms);

						// 傳回Server key
						return kf.GetServerKey();
					}
					finally
					{
						if (ms != null)
							ms.close();
					}

				}
				finally
				{
					if (kf != null)
						kf.Close();
				}
			}
			catch (Exception ex)
			{
				finalException = ex;

				// 記錄錯誤訊息
				String msg = "GetServerKey failed, try number = " + String.valueOf(i);
				// Attempts are numbered from 0 in the trace, and the exception text follows on its
				// own line.
				Trace.WriteLine(new Messenger(msg), "Error");
				Trace.WriteLine(ex.toString());
			}
		}

		// Reached only after all defaultServerKeyRetryNumber attempts have thrown.
		throw finalException;
	}

	///
	/// <summary>
	/// 取得起始向量的原始資料；如果已經解碼則直接傳回內容
	/// </summary>
	private void decodeInitialVector() throws Exception
	{
		// 如果已經解碼過，則不進行處理
		if (initialVectorDecoded)
			return;

		// 如果內容經過編碼，則進行解碼的動作
		if (encodeContentFlag)
		{
			// Only an encoded page needs a key. For an unencoded page the method returns without
			// calling any service and leaves initialVectorDecoded false, so this cheap test
			// repeats on later calls.
			if (svcFileService == null && keyFileService == null)
				throw new NotSetSvcFileServiceException();

			// 取得伺服器端使用的金鑰
			byte[] buf = pageServerKey = getServerKey(internalSystemSerialNo);

			// 解碼起始向量的副本，金鑰正確才保留
			byte[] iv = initialVector.clone();
			// Decoding a clone leaves initialVector encoded when the key is wrong, so a later call
			// can try again; pageServerKey has already been set from the lookup, whatever the
			// outcome.
			Coding.Decode(iv, buf, initialVectorChecksum);

			// 與原始的MD5資料進行比對，相同表示存取正確，反之則為錯誤的存取金鑰
			if (CommonUtil.ByteEqual(initialVectorMD5, Coding.GetMD5(iv),
					initialVectorMD5.length) == false)
				throw new ClientPageKeyErrorException();

			// 設定起始向量已經解碼
			initialVector = iv;
			initialVectorDecoded = true;
		}
	}

	///
	/// <summary>
	/// 取得檔頭資料<br/>
	/// <br/>
	/// 在檔頭中，存在系統序號的比較，以及是內部系統是否為Key服務提供者的比較。
	/// </summary>
	@Override
	protected void readHeadingInfo() throws Exception
	{
		// Checked first because the SSN comparisons below use values that only the service setters
		// store. readinCustomSystemSerialNo and readinKeyServiceSSN are set only by their parsing
		// hooks, so a null here means the header lacked that field.
		if (svcFileService == null && keyFileService == null)
			throw new Exceptions.ArgumentNullException("SvcFileService or keyFileService");

		// 取得檔頭基本資料
		super.readHeadingInfo();

		// 必須是指定的自訂義系統序號
		if (readinCustomSystemSerialNo == null)
			throw new InvalidSystemSerialNoException();

		// 取得正確的系統SSN
		if (CommonUtil.ByteEqual(serverFileCustomSSN, readinCustomSystemSerialNo,
				Constant.SystemSerialNumberByteLength) == false)
			throw new InvalidSystemSerialNoException();

		// 第一個加密資料使用者SSN是否存在
		if (readinKeyServiceSSN == null)
			throw new InconsistentIrServiceSSNException();

		// 第二個加密資料使用者SSN是否相同
		if (CommonUtil.ByteEqual(serverFileInternalSSN, readinKeyServiceSSN,
				Constant.SystemSerialNumberByteLength) == false)
			throw new InconsistentIrServiceSSNException();
	}

	///
	/// <summary>
	/// 剖析使用者的系統序號資料
	/// </summary>
	@Override
	protected void parsingSystemSerialNoFIELD() throws Exception
	{
		// The field must be exactly Constant.SystemSerialNumberByteLength bytes; the length is
		// checked before any byte is read.
		byte[] pbuf = new byte[this.getFieldLength()];
		if (pbuf.length != Constant.SystemSerialNumberByteLength)
			throw new FieldLengthErrorException();

		if (fileStream.Read(pbuf, 0, pbuf.length) < pbuf.length)
			throw new UnexpectedEndOfFileException();

		// 暫存讀入的資料
		readinCustomSystemSerialNo = pbuf;

	}

	///
	/// <summary>
	/// 剖析起始向量所進行編碼的內容
	/// </summary>
	@Override
	protected void parsingCodingInitialVectorFIELD() throws Exception
	{
		// 取得起始向量資料
		initialVector = new byte[this.getFieldLength()];
		// The vector is stored encoded; decodeInitialVector later turns it into plain form with
		// the server key.
		if (fileStream.Read(initialVector, 0, initialVector.length) < initialVector.length)
			throw new UnexpectedEndOfFileException();
	}

	///
	/// <summary>
	/// 剖析頁資料所對應的文件ID資料
	/// </summary>
	@Override
	protected void parsingDocumentIDFIELD() throws Exception
	{
		docID = this.getULongFieldValue();
	}

	///
	/// <summary>
	/// 剖析PageFile所有頁資料編碼後的內容(加密的頁資料連續內容值)
	/// </summary>
	@Override
	protected void parsingPageEncodeContentFIELD() throws Exception
	{
		// 取出內容的長度
		pageContentLength = this.getFieldLength();

		// 記錄頁資料的位置
		pageContentPosition = fileStream.Position;

		// 設定編碼型態
		encodingType = EncodingType.Original;

		// 移到下一個位置
		fileStream.Seek(pageContentLength, SeekOrigin.Current);
	}

	///
	/// <summary>
	/// 剖析起始向量的Checksum資料
	/// </summary>
	@Override
	protected void parsingCodingInitialVectorChecksumFIELD() throws Exception
	{
		// 取得起始向量的checksum
		initialVectorChecksum = new byte[this.getFieldLength()];
		if (fileStream.Read(initialVectorChecksum, 0, initialVectorChecksum.length) < initialVectorChecksum.length)
			throw new UnexpectedEndOfFileException();
	}

	///
	/// <summary>
	/// 剖析起始向量的MD5資料
	/// </summary>
	@Override
	protected void parsingCodingInitialVectorMD5FIELD() throws Exception
	{
		// 取得起始向量的MD5
		initialVectorMD5 = new byte[this.getFieldLength()];
		if (fileStream.Read(initialVectorMD5, 0, initialVectorMD5.length) < initialVectorMD5.length)
			throw new UnexpectedEndOfFileException();
	}

	///
	/// <summary>
	/// 剖析PageFile的頁數資料
	/// </summary>
	@Override
	protected void parsingDocumentPageNumberFIELD() throws Exception
	{
		pageNumber = this.getIntegerFieldValue();
	}

	///
	/// <summary>
	/// 剖析頁資料的屬性資料
	/// </summary>
	@Override
	protected void parsingPageContentAttributeFIELD() throws Exception
	{
		// 取得屬性資料
		byte[] pbuf = new byte[this.getFieldLength()];
		if (fileStream.Read(pbuf, 0, pbuf.length) < pbuf.length)
			throw new UnexpectedEndOfFileException();

		// Text fields hold Encoding.Unicode bytes, so the field length is a byte count, not a
		// character count.
		contentAttribute = Encoding.Unicode.GetString(pbuf, 0, pbuf.length);
	}

	///
	/// <summary>
	/// 剖析加密頁資料的checksum資料
	/// </summary>
	@Override
	protected void parsingPageContentEncodeChecksumFIELD() throws Exception
	{
		// 取得加密頁資料的checksum資料
		contentChecksum = new byte[this.getFieldLength()];
		if (fileStream.Read(contentChecksum, 0, contentChecksum.length) < contentChecksum.length)
			throw new UnexpectedEndOfFileException();
	}

	///
	/// <summary>
	/// 剖析頁資料是否經過加密
	/// </summary>
	@Override
	protected void parsingPageContentEncodeFlagFIELD() throws Exception
	{
		// 取出頁資料內容是否經過加密
		encodeContentFlag = this.getBooleanFieldValue();
	}

	///
	/// <summary>
	/// 剖析頁資料內容
	/// </summary>
	@Override
	protected void parsingPageContentFIELD() throws Exception
	{
		// 取出內容的長度
		pageContentLength = this.getFieldLength();

		// 記錄頁資料的位置
		pageContentPosition = fileStream.Position;

		// 設定編碼型態
		encodingType = EncodingType.Original;

		// 移到下一個位置
		fileStream.Seek(pageContentLength, SeekOrigin.Current);
	}

	///
	/// <summary>
	/// 剖析頁原字串的MD5內容
	/// </summary>
	@Override
	protected void parsingPageContentMD5FIELD() throws Exception
	{
		// 取得頁原字串的MD5
		contentMD5 = new byte[this.getFieldLength()];
		if (fileStream.Read(contentMD5, 0, contentMD5.length) < contentMD5.length)
			throw new UnexpectedEndOfFileException();
	}

	///
	/// <summary>
	/// 剖析頁資料加密後的MD5內容
	/// </summary>
	@Override
	protected void parsingPageEncodeContentMD5FIELD() throws Exception
	{
		// 取得頁資料加密後的MD5
		encodeContentMD5 = new byte[this.getFieldLength()];
		if (fileStream.Read(encodeContentMD5, 0, encodeContentMD5.length) < encodeContentMD5.length)
			throw new UnexpectedEndOfFileException();
	}

	///
	/// <summary>
	/// 剖析該頁資料所屬IR檔的檔名。
	/// </summary>
	@Override
	protected void parsingPageFileNameFIELD() throws Exception
	{
		// 取得頁檔的資料
		byte[] pbuf = new byte[this.getFieldLength()];
		if (fileStream.Read(pbuf, 0, pbuf.length) < pbuf.length)
			throw new UnexpectedEndOfFileException();

		pageFileName = Encoding.Unicode.GetString(pbuf, 0, pbuf.length);
	}

	///
	/// <summary>
	/// 剖析Key與Index伺服器的SSN資料
	/// </summary>
	@Override
	protected void parsingKeyServiceFileSSNFIELD() throws Exception
	{
		// 取得頁檔的來源SSN編號
		byte[] pbuf = new byte[this.getFieldLength()];
		// Uses the same fixed-length rule as the custom serial field; readHeadingInfo then
		// compares the value with serverFileInternalSSN.
		if (pbuf.length != Constant.SystemSerialNumberByteLength)
			throw new FieldLengthErrorException();

		if (fileStream.Read(pbuf, 0, pbuf.length) < pbuf.length)
			throw new UnexpectedEndOfFileException();

		// 暫存讀入的資料
		readinKeyServiceSSN = pbuf;
	}

	/**
	 * Hash of the plaintext; both AES256 getters compare against it after decryption.
	 */
	@Override
	protected void parsingPageContentSHA256FIELD() throws Exception
	{
		// 取得頁原字串的SHA256
		contentSHA256 = new byte[this.getFieldLength()];
		if (fileStream.Read(contentSHA256, 0, contentSHA256.length) < contentSHA256.length)
			throw new UnexpectedEndOfFileException();
	}

	// 剖析頁資料的AES256加密內容欄位
	@Override
	protected void parsingPageAES256EncodeContentFIELD() throws Exception
	{
		// 取出內容的長度
		pageEncryptedContentLength = this.getFieldLength();

		// 記錄頁資料的位置
		pageContentPosition = fileStream.Position;

		// 設定編碼型態
		encodingType = EncodingType.AES256;

		// 移到下一個位置
		fileStream.Seek(pageEncryptedContentLength, SeekOrigin.Current);
	}

	/**
	 * Gives the plaintext length apart from the AES content field, whose length is the ciphertext
	 * size; the int cast keeps only the low 32 bits of the stored long.
	 */
	@Override
	protected void parsingPageContentLengthFIELD() throws Exception
	{
		// 取得頁面資料長度
		pageContentLength = (int) getLongFieldValue();
	}

	///
	/// <summary>
	/// 釋放與關閉物件中的管理資源
	/// </summary>
	@Override
	protected void disposeManagedResource()
	{
		// Only pageContentFileStream is released here; fileStream is inherited and is not touched.
		if (pageContentFileStream != null)
		{
			// 釋放檔案的資源
			pageContentFileStream.Dispose();
			pageContentFileStream = null;
		}
	}

	/**
	 * The empty body does not call the inherited close(), so using this object in
	 * try-with-resources releases nothing; resources are freed through disposeManagedResource.
	 */
	@Override
	public void close()
	throws IOException
	{
	}

	/**
	 * Thrown by readHeadingInfo when the header's key-service SSN is missing or differs from
	 * serverFileInternalSSN. As a non-static inner class, each instance holds a reference to its
	 * enclosing PageFileBase.
	 */
	public class InconsistentIrServiceSSNException extends Exception
	{
		public InconsistentIrServiceSSNException()
		{
			super();
		}

		public InconsistentIrServiceSSNException(String message)
		{
			super(message);
		}

		public InconsistentIrServiceSSNException(String message, Exception inner)
		{
			super(message, inner);
		}
	}

	/**
	 * Thrown when an encoded page's vector must be decoded but neither key service has been set.
	 */
	public class NotSetSvcFileServiceException extends Exception
	{
		public NotSetSvcFileServiceException()
		{
			super();
		}

		public NotSetSvcFileServiceException(String message)
		{
			super(message);
		}

		public NotSetSvcFileServiceException(String message, Exception inner)
		{
			super(message, inner);
		}
	}

	/**
	 * The message carries the caller's buffer length, which differed from pageContentLength.
	 */
	public class BufferLengthNotEqualContentsException extends Exception
	{
		public BufferLengthNotEqualContentsException()
		{
			super();
		}

		public BufferLengthNotEqualContentsException(String message)
		{
			super(message);
		}

		public BufferLengthNotEqualContentsException(String message, Exception inner)
		{
			super(message, inner);
		}
	}

	public class ContentSizeTooLargeException extends Exception
	{
		public ContentSizeTooLargeException()
		{
			super();
		}

		public ContentSizeTooLargeException(String message)
		{
			super(message);
		}

		public ContentSizeTooLargeException(String message, Exception inner)
		{
			super(message, inner);
		}
	}

	/**
	 * Raised for a failed SHA-256 or MD5 check and for an encoding type the file getter does not
	 * handle.
	 */
	public class PageContentErrorException extends Exception
	{
		public PageContentErrorException()
		{
			super();
		}

		public PageContentErrorException(String message)
		{
			super(message);
		}

		public PageContentErrorException(String message, Exception inner)
		{
			super(message, inner);
		}
	}

	/**
	 * Means the MD5 of the decoded vector did not match the header, so the fetched server key was
	 * not the one the page was encoded with.
	 */
	public class ClientPageKeyErrorException extends Exception
	{
		public ClientPageKeyErrorException()
		{
			super();
		}

		public ClientPageKeyErrorException(String message)
		{
			super(message);
		}

		public ClientPageKeyErrorException(String message, Exception inner)
		{
			super(message, inner);
		}
	}
}
