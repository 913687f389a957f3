// Stand-in of the Bukkit API (stubs/): only what SovietLogin calls.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

/**
 * Far fewer methods than Bukkit's Player.
 */
public interface Player extends Entity, CommandSender {
	String getName();

	UUID getUniqueId();

	World getWorld();

	Location getLocation();

	boolean teleport(Location location);

	boolean isDead();

	int getTicksLived();

	void setTicksLived(int value);

	int getMaximumNoDamageTicks();

	GameMode getGameMode();

	void setGameMode(GameMode mode);

	InetSocketAddress getAddress();

	void kickPlayer(String message);

	void saveData();

	boolean hasPermission(String name);

	boolean isOp();

	Spigot spigot();

	class Spigot {
		public void respawn() {
			throw new UnsupportedOperationException();
		}
	}
}
