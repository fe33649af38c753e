package torlaDex.Utility;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The caller's settings by name. A caller sets them with AppDomain.CurrentDomain.SetData(name, value).
 */
public class AppDomain {
	public static final AppDomain CurrentDomain = new AppDomain();

	private final Map<String, String> data = Collections.synchronizedMap(new HashMap<String, String>());

	/**
	 * @return the setting, or null when it is unset
	 */
	public String GetData(String pName) {
		return data.get(pName);
	}

	public void SetData(String pName, String pValue) {
		data.put(pName, pValue);
	}
}
