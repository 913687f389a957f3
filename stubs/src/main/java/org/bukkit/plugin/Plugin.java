// Stand-in of the Bukkit API (stubs/): only what SovietLogin calls.
package org.bukkit.plugin;

public interface Plugin {
}
