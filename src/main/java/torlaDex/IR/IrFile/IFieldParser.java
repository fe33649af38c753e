/*
 * Declares a single parser() callback that takes no arguments and may throw any Exception.
 */
package torlaDex.IR.IrFile;

public interface IFieldParser {
	void parser() throws Exception;
}
