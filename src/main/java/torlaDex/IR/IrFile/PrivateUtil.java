/*
 * Helpers for hex dumps, a time-window check on binary timestamps, conversion between unsigned
 * 64-bit values and a 64-symbol positional text form, and a reversible in-place XOR scrambling of
 * byte arrays. The two text conversions share the Base64Char alphabet and are inverses, and
 * SelfDecode undoes SelfEncode for any length.
 */
package torlaDex.IR.IrFile;

import torlaDex.Utility.DateTime;
import torlaDex.Utility.TimeSpan;
import torlaDex.Utility.ulong;

import java.math.BigInteger;

class PrivateUtil
{
    /// <summary>
    /// Convert a byte array to hex string.
    /// </summary>
    /// <param name="bytes">input data</param>
    /// <returns>hex string</returns>
    static String GetHexString(byte[] bytes)
    {
    	// Each byte becomes two lowercase hex digits and a space, with negative bytes printed
    	// unsigned; {0x0A, (byte)0xFF} gives "0a ff " with a trailing space.
    	StringBuffer s = new StringBuffer();
        for (int i = 0; i < bytes.length; i++)
        {
            s.append(String.format("%02x ", bytes[i]));
        }

        return s.toString();
    }

    /**
     * Applies the caller's format to each byte in the same loop; no separator is added unless the
     * format contains one.
     */
    static String GetHexString(byte[] bytes, String format)
    {
    	StringBuffer s = new StringBuffer();
        for (int i = 0; i < bytes.length; i++)
        {
            s.append(String.format(format, bytes[i]));
        }

        return s.toString();
    }
        
    /// <summary>
    /// Checks if valid-time of token based specified long-time of DateTime.
    /// </summary>
    /// <param name="pLongDateTime">Long type of DateTime.</param>
    /// <returns>True for valid and false for invalid.</returns>
    static boolean IsLongDateTimeWithinRange(long pLongDateTime, TimeSpan pTimeSpan)
    {
    	// Returns true only when the decoded time is not earlier than validStartTime and not later
    	// than the current UTC time; any exception, including one from FromBinary, returns false.
    	try
        {
        	DateTime dt = DateTime.FromBinary(pLongDateTime);
            DateTime validStartTime = DateTime.UtcNow();
            validStartTime.Substract(pTimeSpan);

            if (dt.CompareTo(validStartTime) < 0)
            {
                return false;
            }
            if (DateTime.UtcNow().CompareTo(dt) < 0)
            {
                return false;
            }

            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }


    static ulong Base64Bytes2Ulong(byte[] pBase64Bytes) throws Exception
    {
        // Converts the bytes with the platform default charset before parsing.
        String s = new String(pBase64Bytes);
        
        return Base64String2Ulong(s);
    }

    /**
     * A symbol's index in this 64-entry alphabet is its digit value, so both conversion functions
     * depend on this exact order.
     */
    private static char[] Base64Char = 
    	new char[]{
    			'+', '3', 'T', 'v', 'd',
                '6', 'y', 'j', '@', 'a',
                'D', '#', 't', 'p', 'Z',
                'B', 'w', 'k', '&', 'g',
                '-', '4', 'S', 'N', 'O',
                '7', 'Y', ']', '!', '(',
                'c', '8', 'f', 'M', 'X',
                '9', '[', '{', '%', '=',
                'b', '1', 's', 'n', 'x',
                '0', 'q', 'K', '~', ')',
                'C', '2', 'F', 'P', 'z',
                '5', 'Q', '}', '^', '_',
                'A', 'W', 'J', 'o'
    	};
    
    static String GetBase64String(ulong pUlong)
    {
        return Ulong2Base64String(pUlong);
    }

    static String Ulong2Base64String(ulong pUlongValue)
    {
    	BigInteger pUlong = pUlongValue.value();
    	
        // Zero would produce no digits in the loop, so it maps to the single symbol Base64Char[0].
        if (pUlong.compareTo(BigInteger.ZERO) == 0)
            return String.valueOf(Base64Char[0]);

        StringBuilder s = new StringBuilder("");
        while (pUlong.compareTo(BigInteger.ZERO) > 0)
        {
        	// Prepends each remainder so the most significant digit comes first; 65 gives 65 % 64
        	// = 1, then 1, which is Base64Char[1] twice.
        	s.insert(0, Base64Char[pUlong.remainder(BigInteger.valueOf(64)).intValue()]);
            pUlong = pUlong.divide(BigInteger.valueOf(64));
        }

        return s.toString();
    }

    public static ulong Base64String2Ulong(String pUlongString) throws Exception
    {
    	BigInteger theUlong = BigInteger.ZERO;
        char[] ca = pUlongString.toCharArray();
        for (int i = 0; i < ca.length; i++)
        {
            int j;
            // Linear search for the symbol's index; j reaches 64 only when the character is not in
            // the alphabet.
            for (j = 0; j < 64; j++)
            {
                if (ca[i] == Base64Char[j])
                    break;
            }
            // An unknown character returns a default-constructed ulong instead of throwing; an
            // empty string returns a ulong built from zero.
            if (j == 64)
            {
                // bad format!
            	return new ulong();
            }
            // Horner step: two symbols at index 1 give 1 × 64 + 1 = 65.
            theUlong = theUlong.multiply(BigInteger.valueOf(64)).add(BigInteger.valueOf(j));
        }

        return new ulong(theUlong);
    }

    static void SelfEncode(byte[] pSource)
    {
        // Arrays of length 0 or 1 are left unchanged.
        if (pSource.length <= 1)
            return;
        // XORs the first half with the mirror bytes, then XORs the second half (including any
        // middle byte) with the updated first half. For [a,b,c,d] this gives [a^d, b^c, c, d],
        // then [a^d, b^c, a^c^d, b^c^d].
        for (int i = 0; i < pSource.length / 2; i++)
        {
            pSource[i] = (byte)(pSource[i] ^ pSource[pSource.length - i - 1]);
        }
        for (int i = 0; i < (pSource.length / 2 + pSource.length % 2); i++)
        {
            pSource[(pSource.length / 2) + i] = (byte)(pSource[i] ^ pSource[(pSource.length / 2) + i]);
        }
    }

    static void SelfDecode(byte[] pSource)
    {
        if (pSource.length <= 1)
            return;

        // Runs the encoding steps backwards: it restores the second half from the still-encoded
        // first half, then the first half from the restored mirrors. [a^d, b^c, a^c^d, b^c^d]
        // becomes [a^d, b^c, c, d], then [a,b,c,d].
        for (int i = pSource.length - 1; i >= pSource.length / 2; i--)
        {
            pSource[i] = (byte)(pSource[i] ^ pSource[i - (pSource.length / 2)]);
        }
        for (int i = pSource.length / 2 - 1; i >= 0; i--)
        {
            pSource[i] = (byte)(pSource[i] ^ pSource[pSource.length - i - 1]);
        }
    }
   
}
