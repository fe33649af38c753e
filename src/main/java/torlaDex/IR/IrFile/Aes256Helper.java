/*
 * Decrypts AES in CBC mode with a key and IV supplied by the caller, either from one byte array
 * into a caller buffer or streamed from one file into another. Both forms use the JCE
 * "AES/CBC/PKCS5Padding" transform, which removes the block padding as part of decryption.
 */
package torlaDex.IR.IrFile;

import torlaDex.Utility.CommonUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class Aes256Helper {
	static void DecryptAes256CbcPkcs7(byte[] pEncrypt, byte[] pPlain, int pLength, byte[] pKey, byte[] pIV) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(pKey, "AES"),
                new IvParameterSpec(pIV));
        // doFinal decrypts the whole array in one call and strips the padding, so buf can be
        // shorter than pEncrypt; pLength then bounds what is copied into pPlain.
        byte[] buf = cipher.doFinal(pEncrypt);
        CommonUtil.ByteCopy(buf, pPlain, pLength);
    }
	
	static void DecryptAes256CbcPkcs7(String pEncryptFilePath, String pTargetFilePath, long pLength, byte[] pKey, byte[] pIV) throws Exception {
		Cipher cipher = null;
		CipherInputStream cis = null;
		FileOutputStream os = null;
		try {
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(pKey, "AES"), new IvParameterSpec(pIV));
			cis = new CipherInputStream(new FileInputStream(pEncryptFilePath), cipher);
			os = new FileOutputStream(pTargetFilePath);
			byte[] buffer = new byte[1024 * 100];
			int readin;
			// Reads chunks of up to 100 KiB until the cipher stream reports end of input, and
			// writes each chunk as it arrives; the last block's padding is removed before it
			// reaches os.
			while ((readin = cis.read(buffer)) >= 0) {
				os.write(buffer, 0, readin);
			}
		} finally {
			if (os != null) {
				os.close();
			}
			if (cis != null) {
				cis.close();
			}
		}
	}
}
