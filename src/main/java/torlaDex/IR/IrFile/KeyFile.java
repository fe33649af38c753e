/*
 * Writes and reads a key file that carries a 256-byte server key, using the heading field
 * machinery of SvcFile. Create writes into a MemoryStream owned by the caller: first the MD5 of
 * the plain key, then the key encoded in place with internalSystemSerialNo as the IV, then an end
 * field. On reading, the two parsing overrides capture the encoded key and the stored MD5, and
 * readHeadingInfo decodes the key and checks it against that MD5.
 */
package torlaDex.IR.IrFile;

import torlaDex.Utility.CommonUtil;
import torlaDex.Utility.Exceptions;
import torlaDex.Utility.MemoryStream;
import torlaDex.Utility.string;

public class KeyFile extends SvcFile {
	@Override protected byte[] getHeadingSTART() { return Constant.KeyFileHeadingSTART; }
	
	/**
	 * FileEndFieldCODE is the only field that ends the field list.
	 */
	private int [] allPossibleEndFields = {FileEndFieldCODE};
	@Override protected int[] GetAllPossibleEndFields() { return allPossibleEndFields; }
	
	private byte[] serverKey;
	
	private byte[] serverKeyMD5;
	
	public byte[] GetServerKey() throws Exception { 
		// The key can be read only once the file is open.
		if (!isOpened) { throw new Exceptions.FileIsNotOpenedException(); }
		return serverKey; 
	}
	
	public void Create(string pFilePath) throws Exception {
		throw new Exceptions.NotImplementedException();
	}
	
	public void Create(byte[] pServerKey, MemoryStream pStream) throws Exception {
		// The key must be exactly 256 bytes; this is checked before the open-state check.
		if (pServerKey.length != 256) { throw new ServerKeyLengthErrorException(); }
		if (isOpened) { throw new FileAlreadyOpenedException(); }
		serverKey = pServerKey;
		fileStream = pStream;
		filePath = string.Empty;
		isStreamFromOutside = true;
		try {
			writeHeadingInfo();
			fileStream.Flush();
		} catch(Exception e) {
			throw e;
		} finally {
			// Close is called whether or not the heading was written.
			Close();
		}
	}
	
	@Override protected void writeHeadingBody() throws Exception
	{
		// The MD5 is taken before Encode because Encode rewrites serverKey in place; serverKey is
		// the caller's pServerKey array, so after Create that array holds the encoded bytes.
		writeField(CodingInitialVectorMD5FIELD, Coding.GetMD5(serverKey));
		Coding.Encode(serverKey, internalSystemSerialNo);
		writeField(CodingInitialVectorFIELD, serverKey);
	}
	
	@Override protected void writeHeadingEndnOthers() throws Exception
	{
		super.writeHeadingEndnOthers();
		// The end field is written after the base class's trailing fields.
		writeField(FileEndFIELD);
	}
	
	@Override protected void readHeadingInfo() throws Exception {
		super.readHeadingInfo();
		// serverKey and serverKeyMD5 are set only by the parsing overrides below; the key is
		// decoded without a checksum check, and its recomputed MD5 must match the stored one.
		Coding.Decode(serverKey, internalSystemSerialNo);
		byte[] buf = Coding.GetMD5(serverKey);
		if (!CommonUtil.ByteEqual(serverKeyMD5, buf, buf.length)) {
			throw new ServerKeyErrorException();
		}
	}
	
	@Override protected void parsingCodingInitialVectorFIELD() throws Exception {
		byte[] pbuf = new byte[getFieldLength()];
		// A short read raises UnexpectedEndOfFileException; the field's size comes from
		// getFieldLength.
		if (fileStream.Read(pbuf, 0, pbuf.length) < pbuf.length) { throw new UnexpectedEndOfFileException(); }
		serverKey = pbuf;
	}
	
	@Override protected void parsingCodingInitialVectorMD5FIELD() throws Exception {
		byte[] pbuf = new byte[getFieldLength()];
		if (fileStream.Read(pbuf, 0, pbuf.length) < pbuf.length) { throw new UnexpectedEndOfFileException(); }
		serverKeyMD5 = pbuf;
	}
	
	class ServerKeyLengthErrorException extends Exception {
		public ServerKeyLengthErrorException() { super(); }
		public ServerKeyLengthErrorException(String message) { super(message); }
		public ServerKeyLengthErrorException(String message, Exception inner) { super(message, inner); }
	}
	
	class ServerKeyErrorException extends Exception {
		public ServerKeyErrorException() { super(); }
		public ServerKeyErrorException(String message) { super(message); }
		public ServerKeyErrorException(String message, Exception inner) { super(message, inner); }
	}
}
