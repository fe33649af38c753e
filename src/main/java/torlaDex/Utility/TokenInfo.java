package torlaDex.Utility;

/**
 * Where PageFile takes the server key from: the key file service when it is set, else the bytes
 * of the customer's server file.
 */
public class TokenInfo {
	public byte[] ServerKey;
	public IKeyFileService GetServerKeyFile;

	public boolean isValid() {
		return ServerKey != null || GetServerKeyFile != null;
	}
}
