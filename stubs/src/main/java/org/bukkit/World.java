// Stand-in of the Bukkit API (stubs/): only what SovietLogin calls.
package org.bukkit;

public interface World {
	Location getSpawnLocation();

	boolean setSpawnLocation(int x, int y, int z);

	void save();
}
