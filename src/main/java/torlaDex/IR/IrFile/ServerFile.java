/*
 * Reads a SvcFile variant marked by ServerFileHeadingSTART whose only end field is
 * FileEndFieldCODE, and writes nothing in its heading hooks. The field hooks store the system
 * serial number, the coding initial vector and that vector's MD5. After the base heading read,
 * readHeadingInfo checks the vector against its MD5 and then scrambles it in place. The accessors
 * give data only once the file is opened.
 */
package torlaDex.IR.IrFile;

import torlaDex.Utility.CommonUtil;

class ServerFile extends SvcFile
{
	@Override
	protected byte[] getHeadingSTART() { return Constant.ServerFileHeadingSTART; }
	
    // field id that marks the end of the file
    private int[] allPossibleEndFields = new int[]
        {
            FileEndFieldCODE
        };
	@Override
	protected int[] GetAllPossibleEndFields() {
		return allPossibleEndFields;
	}
    

    public ServerFile()
    {
    }
    
    @Override
    protected void initialObject()
    {
        super.initialObject();
    }

    
    private byte[] customSystemSerialNo;
    private byte[] readinCustomSystemSerialNo;
    
    private byte[] serverSeedVector;
    private byte[] serverSeedVectorMD5;

    /**
     * Returns the vector after selfEncode has run, not the bytes stored in the file; throws when
     * the file is not open.
     */
    public byte[] GetServerSeedVector() throws Exception
    {
        if (!isOpened)
            throw new FileIsNotOpenedException();
        return serverSeedVector;
    }
    
    /**
     * Returns a copy so callers cannot change the parsed serial number, and null when the file is
     * not opened.
     */
    public byte[] GetSystemSerialNumber()
    {
    	if (!isOpened)
            return null;
    	byte[] buf = new byte[readinCustomSystemSerialNo.length];
    	CommonUtil.ByteCopy(readinCustomSystemSerialNo, buf, buf.length);    	
    	return buf;
    }
    
    public byte[] GetMyInternalSystemSerialNumber()
    {    	
    	if (!isOpened)
            return null;
    	byte[] buf = new byte[internalSystemSerialNo.length];
    	CommonUtil.ByteCopy(internalSystemSerialNo, buf, buf.length);    	
    	return buf; 
    }

    /**
     * Same steps as PrivateUtil.SelfEncode, applied in place.
     */
    private void selfEncode(byte[] pSource)
    {
        if (pSource.length <= 1)
            return;
        for (int i = 0; i < pSource.length / 2; i++)
        {
            pSource[i] = (byte)(pSource[i] ^ pSource[pSource.length - i - 1]);
        }
        for (int i = 0; i < (pSource.length / 2 + pSource.length % 2); i++)
        {
            pSource[pSource.length / 2 + i] = (byte)(pSource[i] ^ pSource[pSource.length / 2 + i]);
        }
    }
    
	@Override
	protected void writeHeadingBody() {
		// nothing to write here
	}

	@Override
	protected void writeHeadingEndnOthers() {
		// nothing to write here
	}

	@Override
	protected void readHeadingInfo() throws Exception {
		super.readHeadingInfo();
        // The MD5 must be checked before selfEncode, because the stored digest covers the vector
        // as read; both fields must have been filled by the parsing hooks by the time
        // super.readHeadingInfo returns.
        byte[] buf = Coding.GetMD5(serverSeedVector);
        if (!CommonUtil.ByteEqual(serverSeedVectorMD5, buf, buf.length))
            throw new Exception("Fatal! file damaged. Restore original one is needed.");            

        selfEncode(serverSeedVector);
	}
	
    @Override
    protected void parsingSystemSerialNoFIELD() throws Exception
    {
    	byte[] pbuf = new byte[getFieldLength()];
        // The declared length must equal SystemSerialNumberByteLength; this is checked before any
        // bytes are read.
        if (pbuf.length != Constant.SystemSerialNumberByteLength)
        {
        	throw new FieldLengthErrorException();
        }
        if (fileStream.Read(pbuf, 0, pbuf.length) < pbuf.length)
        {
        	throw new UnexpectedEndOfFileException();
        }
        readinCustomSystemSerialNo = pbuf;
    }

    @Override
    protected void parsingCodingInitialVectorFIELD() throws Exception
    {
    	byte[] pbuf = new byte[getFieldLength()];
        // A short read means the field runs past the end of the file.
        if (fileStream.Read(pbuf, 0, pbuf.length) < pbuf.length)
        {
        	throw new UnexpectedEndOfFileException();
        }
        serverSeedVector = pbuf;
    }

    @Override
    protected void parsingCodingInitialVectorMD5FIELD() throws Exception
    {
    	byte[] pbuf = new byte[getFieldLength()];
        if (fileStream.Read(pbuf, 0, pbuf.length) < pbuf.length)
        {
        	throw new UnexpectedEndOfFileException();
        }
        serverSeedVectorMD5 = pbuf;
    }
    
}
