// Stand-in of the Bukkit API (stubs/): only what SovietLogin calls.
package org.bukkit;

/**
 * There are two modes only; Bukkit also has CREATIVE and ADVENTURE.
 */
public enum GameMode {
	SURVIVAL, SPECTATOR
}
