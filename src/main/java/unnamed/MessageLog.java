/*
 * Keeps a static list seeded with one line and accepts new messages until it holds 16.
 */
package unnamed;

import java.util.Vector;

public final class MessageLog {
	private static Vector messages;
	static {
		messages = new Vector();
		messages.addElement("1键下移，3键上移，0键清屏，");
	}

	public static void add(String message) {
		if (15 < messages.size()) {
			return;
		}
		messages.addElement(message);
	}
}
