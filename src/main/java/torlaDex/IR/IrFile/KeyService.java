/*
 * Loads a server file, checks that its system serial number matches the caller's, and then derives
 * key files from seeds. The constructors read the file, from a path or from bytes, through
 * ServerFile and copy its seed vector, customer serial and internal serial into fields before
 * comparing the serial. GetServerKeyFile takes a 256-byte window of the seed vector at an offset
 * set by the seed, encodes it with the MD5 of the byte seed as the IV, and returns the bytes of a
 * KeyFile built around it.
 */
package torlaDex.IR.IrFile;

import torlaDex.Utility.AppDomain;
import torlaDex.Utility.BitConverter;
import torlaDex.Utility.CommonUtil;
import torlaDex.Utility.Exceptions;
import torlaDex.Utility.FileMode;
import torlaDex.Utility.FileStream;
import torlaDex.Utility.MemoryStream;
import torlaDex.Utility.NFile;
import torlaDex.Utility.ulong;

class KeyService {
	private byte[] serverSeedVector;
	private byte[] customSystemSerialNo;
	private byte[] serverFileInternalSSN;
	
	public KeyService(byte[] pCustomSystemSerialNo, String pServerFile) throws Exception {
		readServerSeedVector(pServerFile);
		// Compares customSystemSerialNo.length bytes; a mismatch throws.
		if (CommonUtil.ByteEqual(pCustomSystemSerialNo, customSystemSerialNo, customSystemSerialNo.length)) {
			return;
		}
		throw new Exception("Customer System Serial Number is inconsistent!");
	}
	
	public KeyService(byte[] pServerFile) throws Exception {
		this(AppDomain.CurrentDomain.GetData("VisualizedSystemSerialNumber"), pServerFile);
	}
	
	KeyService(String pCustomSystemSerialNo, byte[] pServerFile) throws Exception {
		// The visualized serial text is converted to Base64 and then to bytes before the
		// comparison.
		this(SsnUtil.Base64SSN2Bytes(SsnUtil.CustomerVisualizedSsn2Base64(pCustomSystemSerialNo)), pServerFile);
	}
	
	KeyService(byte[] pCustomSystemSerialNo, byte[] pServerFile) throws Exception {
		readServerSeedVector(pServerFile);
		if (CommonUtil.ByteEqual(pCustomSystemSerialNo, customSystemSerialNo, customSystemSerialNo.length)) {
			return;
		}
		throw new Exception("Customer System Serial Number is inconsistent!");
	}
	
	public byte[] GetServerKeyFile(ulong pUlongSeed, byte[] pBytesSeed, byte pSeedKeyType) throws Exception {
		if (pSeedKeyType != Constant.OriginalSeedKeyType) { throw new Exceptions.ArgumentException("OriginalSeedKeyType(1) supported only."); }
		// The ulong seed must equal the first 8 bytes of pBytesSeed read as a UInt64, so both
		// forms of the seed agree.
		if (BitConverter.ToUInt64(pBytesSeed, 0).compareTo(pUlongSeed) != 0) { throw new Exceptions.ArgumentException("Fatal! pBytesSeed error."); }
		// Taking the remainder by (vector length − 256) keeps offset + 256 inside the vector; for
		// example, with a 1280-byte vector and seed 2000, the offset is 2000 mod 1024 = 976, so
		// the window spans bytes 976..1231.
		int offset = pUlongSeed.remainder(serverSeedVector.length - 256);
		byte[] iv = new byte[256];
		CommonUtil.ByteCopy(serverSeedVector, iv, iv.length, 0, offset);
		// MD5 yields 16 bytes, so the 256-byte window is encoded as 16 chained blocks; the
		// checksum Encode returns is not kept.
		Coding.Encode(iv, Coding.GetMD5(pBytesSeed));
		KeyFile kf = null;
		try {
			kf = new KeyFile();
			MemoryStream ms = null;
			try {
				ms = new MemoryStream();
				// KeyFile.Create encodes iv again in place and writes it into ms; ToArray is read
				// before ms is closed.
				kf.Create(iv, ms);
				return ms.ToArray();
			} finally {
				if (ms != null) { ms.Close(); }
			}
		} finally {
			if (kf != null) { kf.Close(); }
		}
	}
	
	public byte[] GetSystemSerialNo() {
		return customSystemSerialNo;
	}
	
	public byte[] GetMyInternalSystemSerialNumber() {
		return serverFileInternalSSN;
	}
	
	private void readServerSeedVector(String pServerFile) throws Exception {
		FileStream fs = null;
		try {
		    fs = NFile.Open(pServerFile, FileMode.Open);
		    // The whole file is read into one buffer sized by casting its length to int.
		    byte[] buf = new byte[(int)fs.Length];
		    fs.Read(buf, 0, buf.length);
		    readServerSeedVector(buf);
		} finally {
			if (fs != null) { fs.Close(); }
		}
	}
	
	private void readServerSeedVector(byte[] pServerFile) throws Exception {
		MemoryStream ms = null;
		try {
			ms = new MemoryStream(pServerFile);
			ServerFile sf = null;
			try {
				sf = new ServerFile();
				sf.Open(ms);
				// Each value is copied into a new array while sf is still open, so the fields do
				// not refer to the ServerFile's own arrays.
				serverSeedVector = new byte[sf.GetServerSeedVector().length];
				CommonUtil.ByteCopy(sf.GetServerSeedVector(), serverSeedVector, serverSeedVector.length);
				customSystemSerialNo = new byte[sf.GetSystemSerialNumber().length];
				CommonUtil.ByteCopy(sf.GetSystemSerialNumber(), customSystemSerialNo, customSystemSerialNo.length);
				serverFileInternalSSN = new byte[sf.GetMyInternalSystemSerialNumber().length];
				CommonUtil.ByteCopy(sf.GetMyInternalSystemSerialNumber(), serverFileInternalSSN, serverFileInternalSSN.length);
	        } catch(Exception e) {
	        	throw e;
	        } finally {
	        	if (sf != null) { sf.close(); }
	        }
		} catch(Exception ex) {
			throw ex;
		} finally {
			if (ms != null) { ms.close(); }
		}
	}
}
