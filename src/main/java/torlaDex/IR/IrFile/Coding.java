/*
 * Provides reversible XOR transforms that work in place on byte arrays, along with MD5 and SHA-256
 * digests of arrays or streams. Encode chains blocks the size of the IV: the first block is XORed
 * with the IV and each later block with the encoded block before it, and it returns a checksum
 * built from the last encoded bytes. Decode undoes that chaining, and its three-argument form
 * first checks the checksum. SelfEncode and SelfDecode fold an array onto its own halves without a
 * key.
 */
package torlaDex.IR.IrFile;

import torlaDex.Utility.CommonUtil;
import torlaDex.Utility.Stream;

import java.security.MessageDigest;

class Coding {
	/***
	 * 自加密算法，CBC-like算法
	 * @param pSource 源明文数据
	 * @return 密文数据
	 */
	static byte[] SelfEncode(byte[] pSource) {
		// Arrays of length 0 or 1 come back unchanged.
		if (pSource.length <=1) { return pSource; }
		// First pass: each front-half byte is XORed with its mirror from the back; for length 5,
		// indexes 0 and 1 take bytes 4 and 3.
		for(int i = 0; i < pSource.length / 2; i++) //当前半部分作为下半部分的初始向量
			pSource[i] = (byte)(pSource[i] ^ pSource[pSource.length - i - 1]);
		// Second pass: the back half, which includes the middle byte when the length is odd, is
		// XORed with the front bytes in order; for length 5, i runs 0..2 and updates indexes 2, 3
		// and 4 with bytes 0, 1 and 2.
		for(int i = 0; i < pSource.length / 2 + pSource.length % 2; i++) //下半部分作为上半部分的初始向量
			pSource[pSource.length / 2 + i] = 
				(byte)(pSource[i] ^ pSource[pSource.length / 2 + i]);
		return pSource;
	}
	
	/***
	 * 自解密算法，CBC-like算法
	 * @param pSource 源密文数据
	 * @return 明文数据
	 */
	static byte[] SelfDecode(byte[] pSource) {
		if (pSource.length <=1) { return pSource; }
		// Runs backward so that, for length 5, index 4 is restored with index 2 while index 2
		// still holds its encoded value, which is the order SelfEncode used.
		for(int i = pSource.length - 1; i >= pSource.length / 2; i--) //当前半部分作为上半部分的初始向量
			pSource[i] = (byte)(pSource[i] ^ pSource[i - pSource.length / 2]);
		// The back half is restored at this point, so XORing each front byte with its mirror
		// undoes SelfEncode's first pass.
		for(int i = pSource.length / 2 - 1; i >= 0; i--) //上半部分作为初始向量解密下半部分
			pSource[i] = (byte)(pSource[i] ^ pSource[pSource.length - i - 1]);
		return pSource;
	}
	
	public static byte[] GetMD5(Stream fs) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		int nread = 0; 
		byte[] dataBytes = new byte[1024 * 8];
		// Hashes every chunk of up to 8 KiB that Read returns, and stops at the first non-positive
		// count.
		while ((nread = fs.Read(dataBytes)) > 0) 
			md.update(dataBytes, 0, nread);
		return md.digest();
	}
	
	public static byte[] GetSHA256(Stream fs) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		int nread = 0; 
		byte[] dataBytes = new byte[1024 * 8];
		while ((nread = fs.Read(dataBytes)) > 0) 
			md.update(dataBytes, 0, nread);
		return md.digest();
	}
	
	/***
	 * 解码CBC算法
	 * @param pSource byte[] 源密文数据，解码后会被改变
	 * @param pInitialVector byte[] 初始向量
	 * @param pChecksum byte[] 数据校验码
	 * @throws Exception 
	 */
	public static void Decode(byte[] pSource, byte[] pInitialVector, byte[] pChecksum) throws Exception {
		// All checksum comparisons run before any XOR, so when this exception is thrown pSource is
		// left unchanged.
		Exception ex = new Exception("Checksum Error!");
		int len = pSource.length > pInitialVector.length ? pInitialVector.length : pSource.length;
		// Short source: Encode's checksum was the encoded bytes followed by the IV's remaining
		// bytes, so both parts are compared before the single XOR with the IV.
		if (len < pInitialVector.length) {
			if (!CommonUtil.ByteEqual(pChecksum, pSource, len)) { throw ex; }
			for(int i = len; i < pInitialVector.length; i++) {
				if (pChecksum[i] != pInitialVector[i]) { throw ex; }
			}
			for(int i = 0; i < len; i++) {
				pSource[i] = (byte)(pInitialVector[i] ^ pSource[i]);
			}
			return;
		}
		
		// The checksum is the trailing partial block followed by the tail of the last full block;
		// with a 16-byte IV and 40 bytes, times is 2 and len is 8, so checksum[0..7] is compared
		// with source[32..39] and checksum[8..15] with source[24..31].
		len = pSource.length % pInitialVector.length;
		int times = pSource.length / pInitialVector.length;
		for(int i = 0; i < len; i++) {
			if (pChecksum[i] != pSource[i + times * pInitialVector.length]) { throw ex; }
		}
		for(int i = len; i < pInitialVector.length; i++) {
			if (pChecksum[i] != pSource[i + (times - 1) * pInitialVector.length]) { throw ex; }
		}
		// Unchains from the end backward, so each byte is XORed with its predecessor one IV length
		// earlier while that predecessor is still encoded; the first block is then XORed with the
		// IV.
		for(int i = pSource.length - 1; i >= pInitialVector.length; i--) {
			pSource[i] = (byte)(pSource[i] ^ pSource[i - pInitialVector.length]);
		}
		for(int i = 0; i < pInitialVector.length; i++) {
			pSource[i] = (byte)(pSource[i] ^ pInitialVector[i]);
		}
	}
	
	/***
	 * 解码CBC算法
	 * @param pSource byte[] 源密文数据，解码后会被改变
	 * @param pInitialVector byte[] 初始向量
	 * @throws Exception 
	 */
	public static void Decode(byte[] pSource, byte[] pInitialVector) throws Exception {
		// Same unchaining as the three-argument Decode, without the checksum check.
		int len = pSource.length > pInitialVector.length ? pInitialVector.length : pSource.length;
		if (len < pInitialVector.length) {
			for(int i = 0; i < len; i++) { 
				pSource[i] = (byte)(pInitialVector[i] ^ pSource[i]);
			}
			return;
		}
		
		len = pSource.length % pInitialVector.length;
		for(int i = pSource.length - 1; i >= pInitialVector.length; i--) {
			pSource[i] = (byte)(pSource[i] ^ pSource[i - pInitialVector.length]);
		}
		for(int i = 0; i < pInitialVector.length; i++) {
			pSource[i] = (byte)(pSource[i] ^ pInitialVector[i]);
		}
	}
	
	public static byte[] GetMD5(byte[] initialVector) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		return md.digest(initialVector);
	}
	
	public static byte[] GetSHA256(byte[] pSource) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		return md.digest(pSource);
	}

	/***
	 * CBC编码算法
	 * @param pSource byte[] 源明文数据
	 * @param pInitialVector byte[] 初始向量
	 * @return byte[] 数据校验码
	 */
	public static byte[] Encode(byte[] pSource, byte[] pInitialVector) {
		// The checksum always has the same length as the IV.
		byte[] checksum = new byte[pInitialVector.length];
		int len = pSource.length > pInitialVector.length ? pInitialVector.length : pSource.length;
		for(int i = 0; i < len; i++) {
			pSource[i] = (byte)(pSource[i] ^ pInitialVector[i]);
		}
		// Source shorter than the IV: the checksum is the encoded bytes followed by the unused
		// tail of the IV.
		if (len < pInitialVector.length) {
			for(int i = 0; i < len; i++) { 
				checksum[i] = pSource[i];
			}
			for(int i = len; i < pInitialVector.length; i++) {
				checksum[i] = pInitialVector[i];
			}
			return checksum;
		}
		
		int times = pSource.length / pInitialVector.length;
		// Goes forward, so each full block is XORed with the block before it after that block has
		// already been encoded.
		for(int i = 1; i < times; i++) {
			for(int j = 0; j < pInitialVector.length; j++) {
				pSource[j + i * pInitialVector.length] = (byte)
						(pSource[j + i * pInitialVector.length] ^ pSource[j + (i - 1) * pInitialVector.length]);
			}
		}
		len = pSource.length % pInitialVector.length;
		// When the length is an exact multiple of the IV length, the checksum is the last full
		// encoded block.
		if (len == 0) {
			for(int i = 0; i < pInitialVector.length; i++) {
				checksum[i] = pSource[i + pInitialVector.length * (times - 1)];
			}
			return checksum;
		}
		
		// The trailing partial block chains onto the last full block, and its bytes fill the front
		// of the checksum; with a 16-byte IV and 40 bytes, the checksum is source[32..39] followed
		// by source[24..31].
		for(int i = 0; i < len; i++) { 
			pSource[i + pInitialVector.length * times] = (byte)
					(pSource[i + pInitialVector.length * times] ^ pSource[i + pInitialVector.length * (times - 1)]);
			checksum[i] = pSource[i + pInitialVector.length * times];
		}
		for(int i = len; i < pInitialVector.length; i++) {
			checksum[i] = pSource[i + pInitialVector.length * (times - 1)];
		}
		return checksum;
	}
}
