// Stand-in of the Bukkit API (stubs/): only what SovietLogin calls.
package org.bukkit.event;

public interface Cancellable {
	boolean isCancelled();

	void setCancelled(boolean cancel);
}
