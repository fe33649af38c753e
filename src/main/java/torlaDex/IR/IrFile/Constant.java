/*
 * Holds constants shared across the package: the serial number byte length, a default page memory
 * size, the twelve-byte heading patterns that open server, key and page files, seed key type
 * codes, and byte sizes of primitive types. sizeof maps a primitive or boxed class to its size in
 * bytes.
 */
package torlaDex.IR.IrFile;

class Constant {
	final static int SystemSerialNumberByteLength = 8;
	/**
	 * 1024 * 1024 * 8 = 8,388,608 bytes.
	 */
	final static long DefaultMaxPageMemorySize = 1024 * 1024 * 8;
	final static byte[] ServerFileHeadingSTART = {0x2e, (byte)0xef, (byte)0x9a, (byte)0x8b, (byte)0xcd, (byte)0x5a, (byte)0x96, (byte)0xaa, 0, 0, 0, 0};
	/**
	 * KeyFile returns this pattern from getHeadingSTART.
	 */
	final static byte[] KeyFileHeadingSTART = {0x2e, (byte)0xef, (byte)0x9a, (byte)0x8b, (byte)0xcd, (byte)0x5a, (byte)0x96, (byte)0xab, 0, 0, 0, 0};
	final static byte[] PageFileHeadingSTART = {(byte)0xe2, (byte)0xef, (byte)0x9a, (byte)0x8b, (byte)0xcd, (byte)0x5a, (byte)0xaa, (byte)0x95, 0, 0, 0, 0};
	
	/**
	 * These codes are not final; KeyService.GetServerKeyFile accepts only OriginalSeedKeyType.
	 */
	static byte OriginalSeedKeyType = 0x01;
	static byte SecondSeedKeyType = 0x02;
	
	public final static int sizeofBoolean = 1;
	public final static int sizeofByte = 1;
	public final static int sizeofShort = 2;
	public final static int sizeofInt = 4;
	public final static int sizeofUint = 4;
	public final static int sizeofLong = 8;
	public final static int sizeofUlong = 8;

	/**
	 * A null argument throws NullPointerException; any class not listed, boolean included, falls
	 * through to 4.
	 */
	public static int sizeof(Class dataType)
	{
	    if (dataType == null)
	        throw new NullPointerException();

	    if (dataType == int.class || dataType == Integer.class)
	        return 4;
	    else if (dataType == short.class || dataType == Short.class)
	        return 2;
	    else if (dataType == byte.class || dataType == Byte.class)
	        return 1;
	    else if (dataType == char.class || dataType == Character.class)
	        return 2;
	    else if (dataType == long.class || dataType == Long.class)
	        return 8;
	    else if (dataType == float.class || dataType == Float.class)
	        return 4;
	    else if (dataType == double.class || dataType == Double.class)
	        return 8;
	    else
	        return 4;
	}
}
