/*
 * Cancels player-on-player damage when both players connect from the same host name, and sends the
 * attacker the message given to the constructor, with & color codes translated.
 */
package main.events;

import org.bukkit.ChatColor;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

public class ipblock implements Listener{
	String message;
	
	@EventHandler
	public void onPlayerAttacked(EntityDamageByEntityEvent e){
		if(e.getDamager().getType()==EntityType.PLAYER && e.getEntity() instanceof Player){
			Player attacked = (Player) e.getEntity();
			Player attacker = (Player) e.getDamager();
			// getHostName may perform a reverse DNS lookup on each hit.
			if(attacked.getAddress().getHostName().equals(attacker.getAddress().getHostName())){
				e.setCancelled(true);
				attacker.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
			}
		}
	}
	public ipblock(String msg){
		message = msg;
	}
}
