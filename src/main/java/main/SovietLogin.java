/*
 * Runs a login gate for a Bukkit server. Joining players are held in a frozen list until they
 * register or log in by password, or are let in at once when the stored IP check passes, and they
 * are kicked when a per-player countdown runs out. froozenp and lastknowloc are kept as parallel
 * lists, so a player's index in one names the saved return location in the other, and each
 * unfreeze path reads that index before removing both entries. Settings come from the plugin
 * config through load_messages, which onEnable must call before handing the SQL settings to dab.
 * tospawn adds a /spawn countdown that aborts when the player moves.
 */
package main;

import java.sql.SQLException;
import java.util.ArrayList;

import main.events.ipblock;
import main.events.playerchatevent;
import main.events.playerdeath;
import main.events.playermove;
import main.sql.sql_minecraft;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class SovietLogin extends JavaPlugin implements Listener {
	private sql_minecraft dab = new sql_minecraft();
	/**
	 * Names of players who have joined but not yet registered or logged in; commands other than
	 * /login, /l and /register are blocked for them.
	 */
	private ArrayList<String> froozenp = new ArrayList<>();
	/**
	 * Return locations, kept at the same index as the owning name in froozenp; entries are always
	 * added and removed in pairs.
	 */
	private ArrayList<Location> lastknowloc = new ArrayList<>();
	/**
	 * Shares the froozenp list object, so names added or removed here are seen by this listener
	 * without re-creating it.
	 */
	private playermove move = new playermove(froozenp);

	/**
	 * Connection settings read by load_messages and passed to dab only in onEnable, so changing
	 * them with /SovietReload has no effect until the plugin is enabled again.
	 */
	private String Sql_host;
	private String Sql_database;
	private String Sql_username;
	private String Sql_password;
	private String Sql_collate;
	private String Sql_character;
	/**
	 * Message texts from the config; they may hold '&' colour codes, translated each time one is
	 * sent.
	 */
	private String PVPSAMEIPMESSAGE;
	private String REGISTERFAILD;
	private String LOGINREPETMESSAGE;
	private String REGISTERREPEATMESSAGE;
	private String LOGINSUCCES;
	private String LOGINFAILD;
	private String REGISTERSUCCES;
	private String CHANGEPWDSUCCES;
	private String CHANGEPWDFAILD;
	private String PLAYEREXIST;
	private String KICKMESSAGE;
	private String CMDSBLOCED;
	private String LOGIPASSWORDNNULL;
	private String CHANEGPWDPASSWORDNULL;
	private String SPAWNSETUP;
	private String PLAYERLOGGED;
	private String SPAWN_TELEPORT_REPEAT_MESSAGE;
	private String SPAWN_TELEPORT_CANCEL;
	private String JOIN_MESSAGE;
	private String LEAVE_MESSAGE;
	private String REGISTERPASSWORDNULL;
	/**
	 * Public, unlike the other messages, so code holding this plugin instance (playerchatevent
	 * receives it) can read it.
	 */
	public String MESSAGE_CANCELED_WHILE_LOGIN;
	private boolean PLAYER_IS_UNABLE_TO_MOVE_UNTIL_LOGIN_IN;
	private boolean BLOCK_PVP_FOR_PLAYERS_WITH_SAME_IP;
	private boolean LOGIN_WITH_IP;
	private boolean SET_CUSTOM_PLAYER_JOIN_MESSAGE;
	private boolean SET_CUSTOM_PLAYER_LEAVE_MESSAGE;
	private boolean SPAWN_COMMAND_ON;
	private boolean SETSPAWN_COMMAND_ON;
	private int sql_port;
	private int SPAWN_TELEPORT_COUNTDOWN;
	/**
	 * Seconds a frozen player gets before the join timer kicks them.
	 */
	private int WAITFORPLAYERTOLOGIN_IN_SECONDS;
	private int LOGIN_EXPIRE_IN_DAYS;
	/**
	 * Number of one-second ticks on which the join timer repeats its reminder, not a period.
	 */
	private int REPEAT_OF_LOGINMESSAGE_IN_SECONDS;
	/**
	 * Stored as doubles from the config but cast to float when applied to the spawn location.
	 */
	private double SPAWN_YAW;
	private double SPAWN_PITCH;

	public void onEnable() {

		// The config is loaded before any of these handlers can run, because a join cannot arrive
		// during enable.
		Bukkit.getPluginManager().registerEvents(this, this);
		saveDefaultConfig();
		// Must run before fill_data, which reads the Sql_* fields that this call fills.
		load_messages();
		dab.fill_data(Sql_database, Sql_host, Sql_username, Sql_password, Sql_character, Sql_collate, sql_port);
		dab.mysqlSetup();
		dab.createdatabase();
		// Called with "*" at startup and shutdown, and with a single player's UUID string at join,
		// login and quit.
		dab.setonline(0, "*");
		// The move listener is registered only when freezing is on; the chat and death listeners
		// are always registered.
		if (PLAYER_IS_UNABLE_TO_MOVE_UNTIL_LOGIN_IN) {
			Bukkit.getPluginManager().registerEvents(move, this);
		}
		if (BLOCK_PVP_FOR_PLAYERS_WITH_SAME_IP) {
			Bukkit.getPluginManager().registerEvents(new ipblock(PVPSAMEIPMESSAGE), this);
		}
		Bukkit.getPluginManager().registerEvents(new playerchatevent(true, froozenp, dab, this), this);
		Bukkit.getPluginManager().registerEvents(new playerdeath(dab), this);

	}

	public void onDisable() {
		try {
			// The online reset and close happen only on a connection that is still open; an
			// SQLException is ignored, and the stop message is logged in every case.
			if (!dab.getConnection().isClosed()) {
				dab.setonline(0, "*");
				dab.closeConnection();
			}
		} catch (SQLException e) {

		}
		Bukkit.getLogger().info("[SovietLogin] has been stopped!");
	}

	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent event) {

		final Player player = event.getPlayer();
		// Restarting the tick count makes getTicksLived at quit measure only this session, which
		// onPlayerQuit turns into play time.
		player.setTicksLived(1);
		player.saveData();
		World world = player.getWorld();
		final Location loc = world.getSpawnLocation();

		// A dead player is respawned and will be returned to world spawn rather than to the death
		// spot.
		if (player.isDead()) {
			lastknowloc.add(world.getSpawnLocation());
			player.spigot().respawn();

		}
		else {
			lastknowloc.add(player.getLocation());

		}
		// Added after the location, so both lists get their new entry at the same index.
		froozenp.add(player.getName());
		if (SET_CUSTOM_PLAYER_JOIN_MESSAGE) {
			String pls = JOIN_MESSAGE;
			pls = pls.replace("%player%", player.getName());

			// %player% is replaced by the name before '&' colour codes are translated.
			event.setJoinMessage(ChatColor.translateAlternateColorCodes('&', pls));

		}
		// Quit does not reset the game mode, so a player who left while frozen comes back in
		// spectator mode; any arriving spectator is put in survival here.
		if (player.getGameMode() == GameMode.SPECTATOR) {
			player.setGameMode(GameMode.SURVIVAL);
		}
		// With freezing on, the player waits in spectator mode at world spawn until unfrozen, and
		// is then sent back to the saved location.
		if (PLAYER_IS_UNABLE_TO_MOVE_UNTIL_LOGIN_IN) {
			player.setGameMode(GameMode.SPECTATOR);
			player.teleport(loc);
		}
		final String loginmessage = LOGINREPETMESSAGE;
		final String kickmessage = KICKMESSAGE;
		final String registermessage = REGISTERREPEATMESSAGE;
		// check_ip is called even when LOGIN_WITH_IP is off, because it is the left operand; only
		// its result is ignored then.
		if (dab.check_ip(player, LOGIN_EXPIRE_IN_DAYS) && LOGIN_WITH_IP) {
			player.sendMessage(ChatColor.translateAlternateColorCodes('&', LOGINSUCCES));
			player.setGameMode(GameMode.SURVIVAL);

			// Index is taken before removing the name, since removing it first would give -1 for
			// the location lookup.
			int liczb = froozenp.indexOf(player.getName());
			Location locs = lastknowloc.get(liczb);
			player.teleport(locs);
			lastknowloc.remove(liczb);
			froozenp.remove(player.getName());
			dab.setonline(1, player.getUniqueId().toString());
		}
		else if (LOGIN_WITH_IP) {
			dab.insert_ip(player, true);

		}
		if (froozenp.isEmpty() && PLAYER_IS_UNABLE_TO_MOVE_UNTIL_LOGIN_IN) {
			HandlerList.unregisterAll(move);
			Bukkit.getPluginManager().registerEvents(move, this);
		}
		// Evaluated once at join; it picks which reminder the timer repeats, login for known
		// players and register otherwise.
		final boolean player_exist = dab.playerexist(player);
		// Runs every 20 ticks, that is once a second at the normal tick rate, starting at once.
		new BukkitRunnable() {
			int countdown = WAITFORPLAYERTOLOGIN_IN_SECONDS;
			int number_of_repeat_message = 0;
			boolean repetmessage = true;
			final int Repeat = REPEAT_OF_LOGINMESSAGE_IN_SECONDS;

			public void run() {
				// Example: with Repeat 2 and a countdown of 3, reminders go out on runs 0 and 1,
				// none on run 2, and on run 3 the countdown is 0 and a still-frozen player is
				// kicked.
				repetmessage = number_of_repeat_message < Repeat;
				// cancel only stops later runs, so this run goes on; clearing repetmessage keeps
				// it from sending a reminder.
				if (!froozenp.contains(player.getName())) {
					repetmessage = false;
					this.cancel();
				}
				// A missing DELAY setting reads as 0, so the first run would kick any player not
				// already let in by IP.
				if (countdown <= 0) {
					if (froozenp.contains(player.getName())) {
						player.kickPlayer(ChatColor.translateAlternateColorCodes('&', kickmessage));
						repetmessage = false;
						this.cancel();
					}

				}
				if (player_exist && repetmessage) {
					player.sendMessage(ChatColor.translateAlternateColorCodes('&', loginmessage));

				}
				else if (repetmessage) {
					player.sendMessage(ChatColor.translateAlternateColorCodes('&', registermessage));

				}
				countdown--;
				number_of_repeat_message++;
			}
		}.runTaskTimer(this, 0, 20L);

	}

	@EventHandler
	public void onPlayerQuit(PlayerQuitEvent e) {
		Player player = e.getPlayer();
		// -1 means the player had logged in; otherwise the player quits still frozen.
		int liczb = froozenp.indexOf(player.getName());
		if (liczb != -1) {
			Location loc = lastknowloc.get(liczb);
			// A frozen player is moved back to the saved location before saveData, so the stored
			// position is not the waiting spot at spawn.
			player.teleport(loc);
			lastknowloc.remove(liczb);
			froozenp.remove(player.getName());

		}
		else {
			float tick = player.getTicksLived();
			// Ticks since join divided by 72000, the number of ticks in an hour at 20 per second;
			// 36000 ticks gives 0.5.
			dab.putplaytime(player, tick / 72000);

		}
		if (SET_CUSTOM_PLAYER_LEAVE_MESSAGE) {
			// A missing key gives null and an empty text sets no message, so the server's default
			// quit message stays.
			if (LEAVE_MESSAGE != null) {
				if (LEAVE_MESSAGE.length() >= 1) {
					String pls = LEAVE_MESSAGE;
					pls = pls.replace("%player%", player.getName());
					e.setQuitMessage(ChatColor.translateAlternateColorCodes('&', pls));

				}

			}

		}
		dab.setonline(0, player.getUniqueId().toString());
		player.saveData();
		if (froozenp.isEmpty() && PLAYER_IS_UNABLE_TO_MOVE_UNTIL_LOGIN_IN) {
			HandlerList.unregisterAll(new playermove(froozenp));

		}
	}

	@EventHandler(priority = EventPriority.HIGHEST)
	public void onCommand(PlayerCommandPreprocessEvent e) {
		Player p = e.getPlayer();
		if (froozenp.contains(p.getName())) {
			// only the command label itself counts, so e.g. "/list" is not taken for "/l"
			String command = e.getMessage().split(" ")[0];
			// The comparison is exact and case-sensitive, so "/LOGIN" or "/changepwd" is cancelled
			// for a frozen player.
			if (!command.equals("/login") && !command.equals("/l")
					&& !command.equals("/register")) {
				e.setCancelled(true);
				p.sendMessage(ChatColor.translateAlternateColorCodes('&', CMDSBLOCED));
			}

		}
	}

	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String Label, String[] args) {
		// Only players can use these commands; the console gets a printed line and false.
		if (!(sender instanceof Player)) {
			System.out.println("You can not use that command in console!");
			return false;
		}
		Player player = (Player) sender;
		if (cmd.getName().equalsIgnoreCase("register")) {
			if (args.length < 2) {
				player.sendMessage(ChatColor.translateAlternateColorCodes('&', REGISTERPASSWORDNULL));
				return true;
			}

			// Each password must be longer than five characters and both must match; "abc123
			// abc123" passes, "abcde abcde" fails.
			if (args[0].length() <= 5 || args[1].length() <= 5 || !args[0].equals(args[1]) || args[0].isEmpty()
					|| args[1].isEmpty()) {

				player.sendMessage(ChatColor.translateAlternateColorCodes('&', REGISTERFAILD));

				return true;

			}
			else if (dab.playerexist(player) || !args[0].equals(args[1])) {
				player.sendMessage(ChatColor.translateAlternateColorCodes('&', PLAYEREXIST));
				return true;
			}
			else if (dab.registerplayer(player, args[0])) {
				player.sendMessage(ChatColor.translateAlternateColorCodes('&', REGISTERSUCCES));
				player.setGameMode(GameMode.SURVIVAL);
				int liczb = froozenp.indexOf(player.getName());
				Location loc = lastknowloc.get(liczb);
				player.teleport(loc);
				lastknowloc.remove(liczb);
				froozenp.remove(player.getName());
				dab.setonline(1, player.getUniqueId().toString());
				return true;
			}
			// After a failure message the later command checks are still evaluated, but none match
			// this name, so the method ends by returning true.
			player.sendMessage(ChatColor.translateAlternateColorCodes('&', REGISTERFAILD));
		}
		if (cmd.getName().equalsIgnoreCase("login") || cmd.getName().equalsIgnoreCase("l")) {
			if (args.length < 1) {
				player.sendMessage(ChatColor.translateAlternateColorCodes('&', LOGIPASSWORDNNULL));
				return true;
			}
			// Logging in again while not frozen only gets the already-logged message.
			if (!froozenp.contains(player.getName())) {

				player.sendMessage(ChatColor.translateAlternateColorCodes('&', PLAYERLOGGED));
				return true;
			}
			else if (args[0].length() <= 5 || args[0].isEmpty()) {
				player.sendMessage(ChatColor.translateAlternateColorCodes('&', LOGINFAILD));
				return true;
			}

			else if (dab.loginplayer(player, args[0])) {
				player.sendMessage(ChatColor.translateAlternateColorCodes('&', LOGINSUCCES));
				player.setGameMode(GameMode.SURVIVAL);
				int liczb = froozenp.indexOf(player.getName());
				Location loc = lastknowloc.get(liczb);
				player.teleport(loc);
				lastknowloc.remove(liczb);
				froozenp.remove(player.getName());
				dab.setonline(1, player.getUniqueId().toString());
				// The IP is recorded only after a password login, with false as its second
				// argument, unlike the true passed on join.
				dab.insert_ip(player, false);
				return true;
			}
			player.sendMessage(ChatColor.translateAlternateColorCodes('&', LOGINFAILD));
		}
		if (cmd.getName().equalsIgnoreCase("changepwd")) {
			if (args.length < 2) {
				player.sendMessage(ChatColor.translateAlternateColorCodes('&', CHANEGPWDPASSWORDNULL));
				return true;
			}
			else if (args[1].length() >= 5 && args[0].length() >= 5 && dab.changepwd(player, args[0], args[1])) {
				player.sendMessage(ChatColor.translateAlternateColorCodes('&', CHANGEPWDSUCCES));
				return true;
			}
			player.sendMessage(ChatColor.translateAlternateColorCodes('&', CHANGEPWDFAILD));
		}
		if (cmd.getName().equalsIgnoreCase("SovietReload")) {
			// Passes with the SovietLogin.spawn permission or operator status.
			if (!player.hasPermission("SovietLogin.spawn")) {
				if (!player.isOp()) {

					player.sendMessage(ChatColor.RED + "No permission");
					return true;
				}
			}

			// The config is read from disk again and every field is refilled, but dab keeps the
			// SQL settings it got in onEnable.
			this.reloadConfig();
			this.load_messages();
			player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&a Config Reloded!"));
			return true;

		}
		if (cmd.getName().equalsIgnoreCase("setspawn") && SETSPAWN_COMMAND_ON) {
			if (!player.hasPermission("SovietLogin.setspawn")) {
				if (!player.isOp()) {

					player.sendMessage(ChatColor.RED + "No permission");
					return true;
				}
			}
			Location locat = player.getLocation();
			World world = locat.getWorld();
			// World spawn keeps only block coordinates, so pitch and yaw are saved in the config
			// and read back into the fields.
			world.setSpawnLocation(locat.getBlockX(), locat.getBlockY(), locat.getBlockZ());
			this.getConfig().set("SPAWN_CONFIG.PITCH", locat.getPitch());
			this.getConfig().set("SPAWN_CONFIG.YAW", locat.getYaw());
			this.saveConfig();
			SPAWN_YAW = this.getConfig().getDouble("SPAWN_CONFIG.YAW");
			SPAWN_PITCH = this.getConfig().getDouble("SPAWN_CONFIG.PITCH");
			world.save();
			player.sendMessage(ChatColor.translateAlternateColorCodes('&', SPAWNSETUP));
			return true;
		}
		if (cmd.getName().equalsIgnoreCase("spawn") && SPAWN_COMMAND_ON) {
			if (!player.hasPermission("SovietLogin.spawn")) {
				if (!player.isOp()) {

					player.sendMessage(ChatColor.RED + "No permission");
					return true;
				}
			}
			// The "spawn" branch falls through to the final return true whether or not the
			// teleport later happens.
			tospawn(player, SPAWN_TELEPORT_COUNTDOWN);

		}

		return true;
	}

	public void load_messages() {
		// Missing keys give null for strings, false for booleans and 0 for numbers.
		PVPSAMEIPMESSAGE = this.getConfig().getString("MESSAGE.PVPSAMEIPMESSAGE");
		REGISTERFAILD = this.getConfig().getString("MESSAGE.REGISTERFAILD");
		LOGINREPETMESSAGE = this.getConfig().getString("MESSAGE.LOGINREPETMESSAGE");
		REGISTERREPEATMESSAGE = this.getConfig().getString("MESSAGE.REGISTERREPEATMESSAGE");
		LOGINSUCCES = this.getConfig().getString("MESSAGE.LOGINSUCCES");
		LOGINFAILD = this.getConfig().getString("MESSAGE.LOGINFAILD");
		REGISTERSUCCES = this.getConfig().getString("MESSAGE.REGISTERSUCCES");
		CHANGEPWDSUCCES = this.getConfig().getString("MESSAGE.CHANGEPWDSUCCES");
		CHANGEPWDFAILD = this.getConfig().getString("MESSAGE.CHANGEPWDFAILD");
		PLAYEREXIST = this.getConfig().getString("MESSAGE.PLAYEREXIST");
		KICKMESSAGE = this.getConfig().getString("MESSAGE.KICKMESSAGE");
		CMDSBLOCED = this.getConfig().getString("MESSAGE.CMDSBLOCED");
		LOGIPASSWORDNNULL = this.getConfig().getString("MESSAGE.LOGIPASSWORDNNULL");
		CHANEGPWDPASSWORDNULL = this.getConfig().getString("MESSAGE.CHANEGPWDPASSWORDNULL");
		MESSAGE_CANCELED_WHILE_LOGIN = this.getConfig().getString("MESSAGE.MESSAGE_CANCELED_WHILE_LOGIN");
		SPAWNSETUP = this.getConfig().getString("MESSAGE.SPAWNSETUP");
		PLAYERLOGGED = this.getConfig().getString("MESSAGE.PLAYERLOGGED");
		SPAWN_TELEPORT_REPEAT_MESSAGE = this.getConfig().getString("MESSAGE.SPAWN_TELEPORT_REPEAT_MESSAGE");
		SPAWN_TELEPORT_CANCEL = this.getConfig().getString("MESSAGE.SPAWN_TELEPORT_CANCEL");
		LEAVE_MESSAGE = this.getConfig().getString("JOIN_LEAVE_CONFIG.LEAVE_MESSAGE");
		REGISTERPASSWORDNULL = this.getConfig().getString("MESSAGE.REGISTERPASSWORDNULL");
		JOIN_MESSAGE = this.getConfig().getString("JOIN_LEAVE_CONFIG.JOIN_MESSAGE");
		Sql_host = this.getConfig().getString("SQL.HOST");
		Sql_database = this.getConfig().getString("SQL.DATABASENAME");
		Sql_username = this.getConfig().getString("SQL.USERNAME");
		Sql_password = this.getConfig().getString("SQL.PASSWORD");
		Sql_collate = this.getConfig().getString("DATABASECONFIG.COLLATE");
		Sql_character = this.getConfig().getString("DATABASECONFIG.CHARACTER");
		PLAYER_IS_UNABLE_TO_MOVE_UNTIL_LOGIN_IN = this.getConfig()
				.getBoolean("CONFIGURATION.PLAYER_IS_UNABLE_TO_MOVE_UNTIL_LOGIN_IN");
		BLOCK_PVP_FOR_PLAYERS_WITH_SAME_IP = this.getConfig()
				.getBoolean("CONFIGURATION.BLOCK_PVP_FOR_PLAYERS_WITH_SAME_IP");
		LOGIN_WITH_IP = this.getConfig().getBoolean("LOGIN.LOGIN_WITH_IP");
		SET_CUSTOM_PLAYER_JOIN_MESSAGE = this.getConfig()
				.getBoolean("JOIN_LEAVE_CONFIG.SET_CUSTOM_PLAYER_JOIN_MESSAGE");
		SET_CUSTOM_PLAYER_LEAVE_MESSAGE = this.getConfig()
				.getBoolean("JOIN_LEAVE_CONFIG.SET_CUSTOM_PLAYER_LEAVE_MESSAGE");
		SPAWN_COMMAND_ON = this.getConfig().getBoolean("CONFIGURATION.SPAWN_COMMAND_ON");
		SETSPAWN_COMMAND_ON = this.getConfig().getBoolean("CONFIGURATION.SETSPAWN_COMMAND_ON");
		sql_port = this.getConfig().getInt("SQL.PORT");
		SPAWN_TELEPORT_COUNTDOWN = this.getConfig().getInt("DELAY.SPAWN_TELEPORT_COUNTDOWN");
		WAITFORPLAYERTOLOGIN_IN_SECONDS = this.getConfig().getInt("DELAY.WAITFORPLAYERTOLOGIN_IN_SECONDS");
		LOGIN_EXPIRE_IN_DAYS = this.getConfig().getInt("LOGIN.LOGIN_EXPIRE_IN_DAYS");
		REPEAT_OF_LOGINMESSAGE_IN_SECONDS = this.getConfig().getInt("DELAY.REPEAT_OF_LOGINMESSAGE_IN_SECONDS");
		SPAWN_YAW = this.getConfig().getDouble("SPAWN_CONFIG.YAW");
		SPAWN_PITCH = this.getConfig().getDouble("SPAWN_CONFIG.PITCH");

	}

	public void tospawn(Player player, int time) {
		// The starting position is captured once; any change in it during the countdown aborts the
		// teleport.
		double x = player.getLocation().getX();
		double y = player.getLocation().getY();
		double z = player.getLocation().getZ();
		final String repetmessage = SPAWN_TELEPORT_REPEAT_MESSAGE;
		final String moveMessage = SPAWN_TELEPORT_CANCEL;
		new BukkitRunnable() {
			int timez = time;
			// The baseline read at the start; dmg is refreshed at the end of each run, so a change
			// is seen on the next run.
			final int lastdmg = player.getMaximumNoDamageTicks();
			int dmg = lastdmg;

			public void run() {

				if (x != player.getLocation().getX() || y != player.getLocation().getY()
						|| z != player.getLocation().getZ() || lastdmg != dmg) {
					// Both branches send the cancel text; the first uses the copy taken when the
					// countdown started, the second the field's current value.
					if (lastdmg == dmg) {
						player.sendMessage(ChatColor.translateAlternateColorCodes('&', moveMessage));

					}
					else {
						player.sendMessage(ChatColor.translateAlternateColorCodes('&', SPAWN_TELEPORT_CANCEL));

					}
					this.cancel();
				}
				else {
					// Example: a time of 3 shows 3, 2 and 1 on the first three runs and teleports
					// on the fourth; a time of 0 or less teleports on the first run.
					if (timez >= 1) {
						player.sendMessage(
								ChatColor.translateAlternateColorCodes('&', repetmessage.replace("%time%", timez + "")));

					}
					if (timez <= 0) {
						// The stored yaw and pitch are applied, since the world's spawn location
						// has no saved rotation.
						Location loc_spawn = player.getWorld().getSpawnLocation();
						loc_spawn.setPitch((float) SPAWN_PITCH);
						loc_spawn.setYaw((float) SPAWN_YAW);

						player.teleport(loc_spawn);
						this.cancel();
					}
				}
				dmg = player.getMaximumNoDamageTicks();
				timez--;

			}
		}.runTaskTimer(this, 0, 20L);

	}

}
