/*
 * Handles chat in two ways: players named in the shared frozen list get their message cancelled
 * with a notice, and other players' messages are logged to the database when logging is enabled.
 */
package main.events;

import java.util.ArrayList;

import main.SovietLogin;
import main.sql.sql_minecraft;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class playerchatevent implements Listener{
	private boolean sendtosqlmessage = true;
	private ArrayList<String> froozenp;
	private sql_minecraft dab;
	private SovietLogin login;
	
	@EventHandler
	public void onPlayerMessage(AsyncPlayerChatEvent event){
		Player player = event.getPlayer();
		// The list is the caller's instance, so changes made elsewhere apply at once; chat events
		// may arrive off the main thread.
		if(froozenp.contains(player.getName())){
			player.sendMessage(ChatColor.translateAlternateColorCodes('&', login.MESSAGE_CANCELED_WHILE_LOGIN));
			event.setCancelled(true);
		}else if(sendtosqlmessage){
			dab.putmessage(player.getName(), player.getUniqueId().toString(), event.getMessage());
		}
	}
	
	public playerchatevent(boolean sendtosqlmes,ArrayList<String> frooze, sql_minecraft connection, SovietLogin soviet){
		sendtosqlmessage = sendtosqlmes;	
		froozenp = frooze;
		dab = connection;
		login = soviet;
	}
}
