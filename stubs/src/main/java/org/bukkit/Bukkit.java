// Stand-in of the Bukkit API (stubs/): only what SovietLogin calls. The console server sets its fields.
package org.bukkit;

import java.util.logging.Logger;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.plugin.PluginManager;

public final class Bukkit {
	public static PluginManager pluginManager;
	public static ConsoleCommandSender consoleSender;

	public static PluginManager getPluginManager() {
		return pluginManager;
	}

	public static Logger getLogger() {
		return Logger.getLogger("Minecraft");
	}

	public static ConsoleCommandSender getConsoleSender() {
		return consoleSender;
	}
}
