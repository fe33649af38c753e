import torlaDex.IR.IrFile.PageFile;
import torlaDex.IR.IrFile.StandInServer;
import torlaDex.Utility.AppDomain;
import torlaDex.Utility.MemoryStream;
import torlaDex.Utility.TokenInfo;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Stores a file's bytes as a page file, <file>.page, and reads them back to <file>.out.
 * The page file comes from the stand-in server in stubs/.
 */
public class PageFileExample {
	public static void main(String[] pArgs) throws Exception {
		if (pArgs.length != 1) {
			System.err.println("usage: PageFileExample <file>");
			System.exit(2);
		}
		String serial = "64394EEB-417859FD-23382B83-2B2BD9";
		// Set first, because building a PageFile refuses a serial setting that doesn't match the
		// server file's serial.
		AppDomain.CurrentDomain.SetData("VisualizedSystemSerialNumber", serial);
		StandInServer server = new StandInServer(serial);
		TokenInfo token = new TokenInfo();
		token.ServerKey = server.GetServerFile();
		PageFile pageFile = new PageFile(token);

		byte[] input = Files.readAllBytes(Paths.get(pArgs[0]));
		byte[] page = server.CreatePageFile(input, StandInServer.PageKind.Original);
		pageFile.Save(new MemoryStream(page), pArgs[0] + ".page");
		pageFile.GetPageContent(pArgs[0] + ".page", pArgs[0] + ".out");

		byte[] output = Files.readAllBytes(Paths.get(pArgs[0] + ".out"));
		System.out.println("input: " + input.length + " bytes, output: " + output.length + " bytes, equal: " + Arrays.equals(input, output));
	}
}
