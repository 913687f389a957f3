// Stand-in of the Bukkit API (stubs/): only what SovietLogin calls.
package org.bukkit.event;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HandlerList {
	/** The @EventHandler methods that the console server registered, with their listeners, in priority order. */
	public static final List<Map.Entry<Listener, Method>> handlers = new ArrayList<>();

	public static void unregisterAll(Listener listener) {
		handlers.removeIf(handler -> handler.getKey().equals(listener));
	}
}
