/*
 * On each player death, adds the player's lived time to their stored playtime.
 */
package main.events;

import main.sql.sql_minecraft;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

public class playerdeath implements Listener{
	sql_minecraft dab;
	@EventHandler
	public void onDeath(PlayerDeathEvent event){
		Player player = event.getEntity();
		// At 20 ticks per second, 72000 ticks make an hour, so 36000 ticks adds 0.5.
		double tick = player.getTicksLived();		
		dab.putplaytime(player, tick/72000);
	}
	
	public playerdeath(sql_minecraft connection){
		dab = connection;
	}
}
