package torlaDex.Utility;

/**
 * A key file service that the library's caller hands in through TokenInfo.GetServerKeyFile.
 */
public interface IKeyFileService {
	/**
	 * @param pSeed the page's 8-byte seed
	 * @param pSeedKeyType 1 for Original pages, 2 for AES-256 pages
	 * @return the key file (KeyFile bytes) that holds the page's server key
	 */
	byte[] get(byte[] pSeed, byte pSeedKeyType) throws Exception;
}
