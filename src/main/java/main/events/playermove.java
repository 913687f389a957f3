/*
 * Cancels every move of a player whose name is in the frozen list, pinning them in place.
 */
package main.events;

import java.util.ArrayList;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

public class playermove implements Listener{
	ArrayList<String> froozenp;
	
	@EventHandler
	public void onPlayerMove(PlayerMoveEvent e){
		if(froozenp.contains(e.getPlayer().getName())){
			e.setCancelled(true);
		}
	}
	public playermove(ArrayList<String> frooze){
		// Holds the caller's list itself, so later changes there apply immediately.
		froozenp = frooze;
	}
}
