// Stand-in of the Bukkit API (stubs/): only what SovietLogin calls.
package org.bukkit.entity;

public interface Entity {
	EntityType getType();
}
