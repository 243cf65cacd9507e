// Stand-in of the form platform: the texts of the user's language; here each text is its default,
// with {0}, {1} ... filled from the arguments.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

	public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
		return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
	}
}
