/*
 * Validates and converts serial numbers that carry an encoded timestamp. A customer serial is
 * hyphenated hex in which every fourth byte and the final byte are running checksums. Removing
 * those leaves base64 text that decodes to a 64-bit value whose upper four bytes were XORed with
 * the lower four. Undoing that XOR gives a DateTime binary value. That value is checked against a
 * fixed lower bound, the current UTC time, a code key's time or the system serial stored in the
 * application domain. File serials use the same XOR scheme directly on eight raw bytes:
 * GetNewFileSSN produces them and FileSSN2DateTime reads them back.
 */
package torlaDex.IR.IrFile;

import torlaDex.Utility.AppDomain;
import torlaDex.Utility.BitConverter;
import torlaDex.Utility.CommonUtil;
import torlaDex.Utility.Convert;
import torlaDex.Utility.DateTime;
import torlaDex.Utility.TimeSpan;
import torlaDex.Utility.string;
import torlaDex.Utility.ulong;

class SsnUtil {
    
    /**
     * Selects how IsSsnEqual2MySystem compares: UlongDateTime compares decoded times, while
     * Base64Ulong compares decoded bytes with the XOR still applied.
     */
    enum SSNType{
		UlongDateTime,
		Base64Ulong
	}
	
	static boolean IsSsnEqual2MySystem(byte[] pSsn4Valification, SSNType pSsnType) throws Exception{
		// Inputs of any other length are rejected before the stored serial is read.
		if(pSsn4Valification.length != Constant.SystemSerialNumberByteLength){
			return false;
		}
		
		AppDomain app=AppDomain.CurrentDomain;
		String base64Ssn=app.GetData("SystemSerialNumber");
		// With no stored system serial nothing can match, so every input is rejected.
		if(string.IsNullOrEmpty(base64Ssn)){
			return false;
		}
		
		if(pSsnType==SSNType.UlongDateTime){
			ulong ulongDateTime=Base64SSN2UlongTime(base64Ssn);
			// The first eight input bytes are read as one unsigned value and must equal the stored
			// serial's de-XORed time.
			if(ulongDateTime.compareTo(BitConverter.ToUInt64(pSsn4Valification,0))==0){
				return true;
			}
		}
		
		if(pSsnType==SSNType.Base64Ulong){
			// Compares the stored serial's raw decoded bytes with the input over the input's
			// length, without undoing the XOR.
			if(CommonUtil.ByteEqual(Base64SSN2Bytes(base64Ssn),pSsn4Valification, pSsn4Valification.length)){
				return true;
			}
		}
		return false;
	}

    static boolean IsCustomerVisualizedSsnValid(String pSsn) throws Exception{
        byte[] buf=CustomerVisualizedSsn2Base64Bytes(pSsn);
        if(buf==null){
            return false;
        }
        // A null buffer means bad hex or a failed checksum. Otherwise the remaining bytes are
        // base64 text, and their decoded time must lie between the fixed lower bound and now.
        DateTime dt=DateTime.FromBinary(Base64SSN2UlongTime(buf).ToLong());
        if(dt.CompareTo(DateTime.FromBinary(firstCustomerSSN))<0){
            return false;
        }
        if(dt.CompareTo(DateTime.UtcNow())>0){
            return false;
        }
        return true;

    }

    /**
     * Binary DateTime value used as the earliest acceptable customer serial time.
     */
    private static long firstCustomerSSN=5246178260698266177L;

    static String CustomerVisualizedSsn2Base64(String pSsn){
        byte[] buf=CustomerVisualizedSsn2Base64Bytes(pSsn);
        if(buf==null){
            return "";
        }
        
        // Each payload byte is one base64 character, so casting byte to char rebuilds the string.
        StringBuilder sb = new StringBuilder(buf.length);
	    for(int i=0;i<buf.length;i++){
	        sb.append((char)buf[i]);
	    }
	    return sb.toString();
    }
    
    static byte[] CustomerVisualizedSsn2Base64Bytes(String pSsn) {
        byte[] buf = HexString2Bytes(pSsn.replaceAll("-","")); // treat pSsn as 
        //hex string
        if (buf == null){
            return null; // invalid hex string format
        }
        if(!IsChechsumValid(buf)){
            return null; // invalid checksum
        }

        buf = RemoveChecknum(buf); // remove checksum.
        return buf;
    }
    
    private static byte[] RemoveChecknum(byte[] pBytes){
        if(pBytes.length<4){
            return pBytes;
        }
        
        // Drops one byte per full group of four, plus one for a partial group. For example, 8
        // bytes gives 8-2-0=6 and 7 bytes gives 7-1-1=5.
        int len=pBytes.length - pBytes.length / 4 -  (pBytes.length % 4==0?0:1);
        byte[] buf = new byte[len];
        // The final byte is the closing checksum checked by IsChechsumValid, so the loop stops
        // before it. Inner checksums sit where i+1 is a multiple of four, and later bytes shift
        // left by i/4; for 8 bytes, indexes 4 to 6 land at 3 to 5.
        for(int i=0;i<pBytes.length-1;i++){
             if((i + 1) % 4 != 0)
             {
                buf[i-i/4]=pBytes[i];
             }
        }
        return buf;
    }
    
    static byte[] HexString2Bytes(String hexString){
        return Convert.parseHexBinary(hexString);
    }
    
    private static boolean IsChechsumValid(byte[] pBuffer) {
        if(pBuffer==null){
            return  false;
        }

        if(pBuffer.length==0){
            return  false;
        }
        
        // The running sum starts at byte zero and adds each payload byte, wrapping as a byte.
        // Checksum bytes are compared, not added.
        byte value=pBuffer[0];
        for(int i=1;i<pBuffer.length-1;i++){
            if(i%4==3){ // 3, 7, 11, 15.. is the 4th character, it is the checksum character.
                // Each inner checksum must equal the sum of all payload bytes before it, not just
                // those in its own group.
                if(pBuffer[i]!=value){
                    return false;
                }
            }
            else{
                value+=pBuffer[i];
            }
        }
        
        // The final byte must equal the sum of all payload bytes, whatever its position modulo
        // four.
        if(pBuffer[pBuffer.length-1]!=value)
        {
            return false;
        }
        return true;
    }
    
    /**
     * Span passed with the decoded time to the range check in IsBase64SSNValid.
     */
    private static  TimeSpan availableTimeSpan=new TimeSpan(100,0,0,1);
    static boolean IsCustomerSsnNCodeKeyCanInitiateIr(String pSSN, String pCodeKey)
            throws Exception {
        
        DateTime codeKeyDateTime=DateTime.FromBinary(Base64SSN2UlongTime(pCodeKey).ToLong());
        long ssnLongDateTime=Base64SSN2UlongTime(CustomerVisualizedSsn2Base64Bytes(pSSN)).ToLong();
     
        // The code key's time minus the serial's time; the range check receives both the serial
        // time and this difference.
        TimeSpan ts=codeKeyDateTime.Substract(DateTime.FromBinary(ssnLongDateTime));
        return IsLongDateTimeWithinRange(ssnLongDateTime, ts);
    }

    static int GetDaysOfCodeKey(String pSSN, String pCodeKey) throws Exception {
        
        DateTime codeKeyDateTime=DateTime.FromBinary(Base64SSN2UlongTime(pCodeKey).ToLong());
        long ssnLongDateTime=Base64SSN2UlongTime(CustomerVisualizedSsn2Base64Bytes(pSSN)).ToLong();
     
        TimeSpan ts=codeKeyDateTime.Substract(DateTime.FromBinary(ssnLongDateTime));
        // Only the whole-day part of the difference is returned.
        return ts.Days();
    }
    
    private static boolean IsBase64SSNValid(byte[] pSSN) throws Exception {
        ulong ulongtime=Base64SSN2UlongTime(pSSN);
        return PrivateUtil.IsLongDateTimeWithinRange(ulongtime.ToLong(),
                availableTimeSpan);
    }
    private static boolean IsBase64SSNValid(String pSSN) throws Exception {
        ulong ulongtime=Base64SSN2UlongTime(pSSN);
        return IsLongDateTimeWithinRange(ulongtime.ToLong(), availableTimeSpan);
    }
    private static boolean IsLongDateTimeWithinRange(long pLongDateTime,
            TimeSpan pTimeSpan) {
        return PrivateUtil.IsLongDateTimeWithinRange(pLongDateTime, pTimeSpan);     
    }
    
    
    static ulong Base64SSN2UlongTime(byte[] pSSN) throws Exception{
        ulong base64ulong=PrivateUtil.Base64Bytes2Ulong(pSSN);
        // The low four bytes are stored unchanged, so XORing each high byte with its mirrored low
        // byte restores it: buf[7] with buf[0], down to buf[4] with buf[3].
        byte[] buf= base64ulong.getBytes();
        // undo the XOR of the high four bytes with the low four bytes
        buf[7]^=buf[0];
        buf[6]^=buf[1];
        buf[5]^=buf[2];
        buf[4]^=buf[3];
        
        return BitConverter.ToUInt64(buf, 0);
    }
    
    static byte[] Base64SSN2Bytes(String pSSN) throws Exception{
        // Returns the decoded value's bytes with the XOR still applied.
        return PrivateUtil.Base64String2Ulong(pSSN).getBytes();
    }
    
    static String CustomBytesSsn2String(byte[] pCustomSsn) throws Exception{
        // The first eight bytes are taken as one unsigned value and re-encoded as base64 text.
        return PrivateUtil.GetBase64String(BitConverter.ToUInt64(pCustomSsn, 0));
    }
    
    static ulong Base64SSN2UlongTime(String pSSN) throws Exception{
        // Same decoding as the byte-array overload, starting from a base64 string.
        ulong base64ulong=PrivateUtil.Base64String2Ulong(pSSN);
        byte[] buf= base64ulong.getBytes();
        // undo the XOR of the high four bytes with the low four bytes
        buf[7]^=buf[0];
        buf[6]^=buf[1];
        buf[5]^=buf[2];
        buf[4]^=buf[3];
        return BitConverter.ToUInt64(buf, 0);
    }
    static DateTime FileSSN2DateTime(byte[] pFileNNS) throws Exception{ 
        byte[] buf=new byte[8];
        // Rebuilds the time in a new array so the input is left unchanged: high bytes are un-XORed
        // and low bytes copied as they are.
        buf[7]=(byte)(pFileNNS[7]^pFileNNS[0]);
        buf[6]=(byte)(pFileNNS[6]^pFileNNS[1]);
        buf[5]=(byte)(pFileNNS[5]^pFileNNS[2]);
        buf[4]=(byte)(pFileNNS[4]^pFileNNS[3]);
        
        buf[3]=pFileNNS[3];
        buf[2]=pFileNNS[2];
        buf[1]=pFileNNS[1];
        buf[0]=pFileNNS[0];
        
        return DateTime.FromBinary(BitConverter.ToInt64(buf,0));       
    }

    static byte[] GetNewFileSSN() {
        // Encodes the current UTC time; FileSSN2DateTime reverses this.
        byte[] buf= BitConverter.GetBytes(DateTime.UtcNow().ToBinary());
        buf[7]^=buf[0];
        buf[6]^=buf[1];
        buf[5]^=buf[2];
        buf[4]^=buf[3];
        return buf;
    }
}
