// Stand-in of the Bukkit API (stubs/): only what SovietLogin calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerMoveEvent extends PlayerEvent implements Cancellable {
	public PlayerMoveEvent(Player who) {
		super(who);
	}
}
