/*
 * Exceptions named as in .NET, all checked; ArgumentNullException extends ArgumentException, so
 * catching ArgumentException also takes a null-argument error.
 */
package torlaDex.Utility;

public class Exceptions {
	public static class ArgumentException extends Exception {
		public ArgumentException(String message) { super(message); }
	}

	public static class ArgumentNullException extends ArgumentException {
		public ArgumentNullException(String paramName) { super("Value cannot be null: " + paramName); }
	}

	public static class FileIsNotOpenedException extends Exception {
		public FileIsNotOpenedException() { super(); }
	}

	public static class NotImplementedException extends Exception {
		public NotImplementedException() { super(); }
	}
}
