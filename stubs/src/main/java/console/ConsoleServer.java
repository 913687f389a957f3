// Stand-in of the Minecraft server (stubs/), not Minecraft rebuilt: it loads a plug-in from its plugin.yml,
// enables it and plays the players' part from typed lines, on one thread whose clock ticks 20 times a second.
package console;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.yaml.snakeyaml.Yaml;

public class ConsoleServer {
	private final PrintStream out;
	private final Map<String, Map<String, Object>> commands;
	private final JavaPlugin plugin;
	/** Everyone who has joined or been made an operator since the start, by name. */
	public final Map<String, ConsolePlayer> players = new HashMap<>();
	private Location spawn;
	private int port = 50000;
	private final World world = new World() {
		public Location getSpawnLocation() {
			return copy(spawn);
		}

		public boolean setSpawnLocation(int x, int y, int z) {
			spawn = new Location(this, x, y, z, 0, 0);
			return true;
		}

		public void save() {
			// the stand-in's world lives in memory only
		}
	};

	@SuppressWarnings("unchecked")
	public ConsoleServer(ClassLoader loader, File pluginsFolder, PrintStream out) throws Exception {
		this.out = out;
		spawn = new Location(world, 0, 64, 0, 0, 0);
		HandlerList.handlers.clear();
		BukkitRunnable.tasks.clear();
		Bukkit.consoleSender = this::print;
		Bukkit.pluginManager = (listener, plugin) -> {
			for (Method method : listener.getClass().getMethods())
				if (method.isAnnotationPresent(EventHandler.class))
					HandlerList.handlers.add(Map.entry(listener, method));
			HandlerList.handlers.sort(Comparator.comparing(handler -> handler.getValue().getAnnotation(EventHandler.class).priority()));
		};
		Map<String, Object> description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
		commands = (Map<String, Map<String, Object>>) description.get("commands");
		plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
		plugin.dataFolder = new File(pluginsFolder, (String) description.get("name"));
		plugin.dataFolder.mkdirs();
		plugin.onEnable();
	}

	public static void main(String[] args) throws Exception {
		URL jar = new File(args[0]).toURI().toURL();
		ConsoleServer server = new ConsoleServer(new URLClassLoader(new URL[] { jar }), new File("plugins"), System.out);
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			try {
				for (String line; (line = in.readLine()) != null;)
					lines.add(line);
			} catch (Exception e) {
				e.printStackTrace();
			}
			lines.add("stop");
		});
		reader.setDaemon(true);
		reader.start();
		for (long tick = 0, resume = 0;; tick++, Thread.sleep(50)) {
			server.tick();
			String line = tick < resume ? null : lines.poll();
			if (line == null || line.isBlank())
				continue;
			if (line.trim().equals("stop"))
				break;
			try {
				if (line.startsWith("wait "))
					resume = tick + (long) (Double.parseDouble(line.substring(5).trim()) * 20);
				else
					server.line(line);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		server.stop();
	}

	/** One tick of the clock: players live a tick longer and the tasks due run. */
	public void tick() {
		for (ConsolePlayer player : players.values())
			if (player.online && !player.dead)
				player.ticksLived++;
		BukkitRunnable.tick();
	}

	public void stop() {
		plugin.onDisable();
	}

	/** One typed line but stop and wait. */
	public void line(String line) {
		String[] words = line.trim().split(" +");
		if (line.startsWith("/")) {
			command(Bukkit.consoleSender, line);
			return;
		}
		if (words[0].equals("join")) {
			join(words[1], words.length > 2 ? words[2] : "127.0.0.1");
			return;
		}
		if (words[0].equals("op")) {
			players.computeIfAbsent(words[1], ConsolePlayer::new).op = true;
			return;
		}
		ConsolePlayer player = words.length > 1 ? players.get(words[1]) : null;
		if (player == null || !player.online) {
			print("Unknown line or player not online: " + line);
			return;
		}
		switch (words[0]) {
		// Chat events are called here on the server's only thread, while Bukkit calls
		// AsyncPlayerChatEvent for players off the main thread.
		case "chat" -> {
			String text = line.trim().split(" +", 3)[2];
			if (text.startsWith("/"))
				command(player, text);
			else if (!call(new AsyncPlayerChatEvent(player, text)).isCancelled())
				print("<" + player.name + "> " + text);
		}
		case "move" -> {
			if (!call(new PlayerMoveEvent(player)).isCancelled())
				player.location = new Location(world, Double.parseDouble(words[2]), Double.parseDouble(words[3]),
						Double.parseDouble(words[4]), player.location.getYaw(), player.location.getPitch());
		}
		case "hit" -> {
			if (!call(new EntityDamageByEntityEvent(player, players.get(words[2]))).isCancelled())
				print(player.name + " hit " + words[2]);
		}
		case "die" -> {
			call(new PlayerDeathEvent(player));
			player.dead = true;
			print(player.name + " died");
		}
		case "quit" -> quit(player);
		default -> print("Unknown line: " + line);
		}
	}

	private void join(String name, String ip) {
		ConsolePlayer player = players.computeIfAbsent(name, ConsolePlayer::new);
		if (player.online) {
			print(name + " is online already");
			return;
		}
		player.online = true;
		player.address = new InetSocketAddress(ip, port++);
		if (player.location == null)
			player.location = copy(spawn);
		print(call(new PlayerJoinEvent(player, name + " joined the game")).getJoinMessage());
	}

	private void quit(ConsolePlayer player) {
		PlayerQuitEvent event = call(new PlayerQuitEvent(player, player.name + " left the game"));
		player.online = false;
		print(event.getQuitMessage());
	}

	private void command(CommandSender sender, String text) {
		if (sender instanceof Player player && call(new PlayerCommandPreprocessEvent(player, text)).isCancelled())
			return;
		String[] words = text.substring(1).split(" +");
		for (Map.Entry<String, Map<String, Object>> command : commands.entrySet()) {
			Map<String, Object> info = command.getValue();
			if (command.getKey().equalsIgnoreCase(words[0])
					|| ((List<?>) info.getOrDefault("aliases", List.of())).contains(words[0].toLowerCase())) {
				if (!plugin.onCommand(sender, new Command(command.getKey()), words[0], Arrays.copyOfRange(words, 1, words.length)))
					sender.sendMessage(((String) info.get("usage")).replace("<command>", words[0]));
				return;
			}
		}
		sender.sendMessage("Unknown command");
	}

	/** Hands the event to each registered handler that takes it, in priority order. */
	public <T extends Event> T call(T event) {
		for (Map.Entry<Listener, Method> handler : new ArrayList<>(HandlerList.handlers)) {
			if (handler.getValue().getParameterTypes()[0].isInstance(event)) {
				try {
					handler.getValue().invoke(handler.getKey(), event);
				} catch (ReflectiveOperationException e) {
					e.printStackTrace();
				}
			}
		}
		return event;
	}

	private void print(String text) {
		if (text != null)
			out.println(text.replaceAll("\u00A7.", ""));
	}

	private static Location copy(Location location) {
		return new Location(location.getWorld(), location.getX(), location.getY(), location.getZ(), location.getYaw(),
				location.getPitch());
	}

	public class ConsolePlayer implements Player {
		private final String name;
		private Location location;
		private InetSocketAddress address;
		private boolean online;
		private boolean dead;
		private boolean op;
		private int ticksLived;
		private GameMode gameMode = GameMode.SURVIVAL;

		ConsolePlayer(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public UUID getUniqueId() {
			return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
		}

		public World getWorld() {
			return world;
		}

		public Location getLocation() {
			return copy(location);
		}

		/**
		 * Moves at once without a PlayerTeleportEvent, unlike Bukkit, where a listener can cancel
		 * the teleport.
		 */
		public boolean teleport(Location to) {
			location = copy(to);
			print(name + " teleported to " + to.getX() + " " + to.getY() + " " + to.getZ());
			return true;
		}

		public boolean isDead() {
			return dead;
		}

		public int getTicksLived() {
			return ticksLived;
		}

		public void setTicksLived(int value) {
			ticksLived = value;
		}

		/**
		 * Always 20 here; in Bukkit 20 is only the default, which setMaximumNoDamageTicks can
		 * change.
		 */
		public int getMaximumNoDamageTicks() {
			return 20;
		}

		public GameMode getGameMode() {
			return gameMode;
		}

		public void setGameMode(GameMode mode) {
			gameMode = mode;
			print(name + " is now in " + mode);
		}

		public InetSocketAddress getAddress() {
			return address;
		}

		/**
		 * Goes straight to quit with no PlayerKickEvent, unlike Bukkit, which calls that event
		 * first and lets a listener cancel the kick.
		 */
		public void kickPlayer(String message) {
			print(name + " was kicked: " + message);
			quit(this);
		}

		public void saveData() {
			// players live in memory only, as long as the server runs
		}

		/**
		 * Any permission is granted exactly to operators here, while Bukkit also consults
		 * permission defaults and attachments, so non-operators can hold some.
		 */
		public boolean hasPermission(String permission) {
			return op;
		}

		public boolean isOp() {
			return op;
		}

		public Spigot spigot() {
			return new Spigot() {
				// Revives the player at the spawn without a PlayerRespawnEvent, unlike Spigot's
				// respawn.
				public void respawn() {
					dead = false;
					location = copy(spawn);
				}
			};
		}

		public EntityType getType() {
			return EntityType.PLAYER;
		}

		public void sendMessage(String message) {
			print("[" + name + "] " + message);
		}
	}
}
