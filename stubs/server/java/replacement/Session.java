// Part of the replacement server standing in for the app's real server, which can't be had.
package replacement;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-client state, found by the SID cookie. The directory context (account, org, levels) is set
 * by loginByUsername2 and loginByContactId; operations that need it answer "session expired"
 * without it. Other areas keep their own per-session objects through area/put.
 */
public class Session {

	public final String id;
	public State.Account account;
	public State.Org org;
	/** The navigation stack: intoList, intoGroupList and searchList push, backList and cancelSearch pop. */
	public final Deque<Level> levels = new ArrayDeque<>();

	private final Map<Class<?>, Object> areas = new HashMap<>();

	Session(String id) {
		this.id = id;
	}

	/** Whether the directory context is set for this account. */
	public boolean in(State.Account a) {
		return account == a && org != null;
	}

	public <T> T area(Class<T> type) {
		return type.cast(areas.get(type));
	}

	public <T> void put(Class<T> type, T value) {
		areas.put(type, value);
	}

	/** One level of the stack: the nodes shown, and the node opened (null for search results). */
	public static class Level {
		public final State.DirNode node;
		public final List<State.DirNode> shown;

		Level(State.DirNode node, List<State.DirNode> shown) {
			this.node = node;
			this.shown = shown;
		}
	}
}
