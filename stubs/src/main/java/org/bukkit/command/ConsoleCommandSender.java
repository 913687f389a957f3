// Stand-in of the Bukkit API (stubs/): only what SovietLogin calls.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
