package torlaDex.Utility;

/**
 * A message whose text is what Trace writes.
 */
public class Messenger {
	private final String text;

	public Messenger(String pText) {
		text = pText;
	}

	@Override
	public String toString() {
		return text;
	}
}
