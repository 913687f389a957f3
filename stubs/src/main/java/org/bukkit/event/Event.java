// Stand-in of the Bukkit API (stubs/): only what SovietLogin calls.
// Unlike Bukkit's, it holds the cancelled flag of the events that implement Cancellable.
package org.bukkit.event;

public abstract class Event {
	private boolean cancelled;

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancel) {
		cancelled = cancel;
	}
}
