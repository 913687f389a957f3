/*
 * Drives the plug-in end to end through the console server: each test types player lines (join,
 * chat, move, hit, die, quit, op) or runs clock ticks, catches all that the server prints in one
 * buffer, and checks that text together with rows read straight from MySQL. Setup drops the
 * SovietLoginTest database, writes the bundled config.yml into a fresh plugins folder with that
 * database name, builds the server, and only then points the JDBC connection at the database. The
 * type and seconds helpers both clear the buffer first, so each returns only what its own lines or
 * ticks printed.
 */
package main;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.bukkit.event.HandlerList;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mindrot.jbcrypt.BCrypt;

import console.ConsoleServer;
import main.events.playermove;

/** Plays the players' part on the console server of stubs/, against the database that .ci/run starts. */
class SovietLoginTest {
	/**
	 * The autoflushing PrintStream built in start writes here, and type and seconds reset it
	 * before each run.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private Connection sql;
	private Path config;
	private ConsoleServer server;

	@BeforeEach
	void start(@TempDir File plugins) throws Exception {
		sql = DriverManager.getConnection("jdbc:mysql://localhost:3306/", "root", "");
		// Every test starts from an empty database, so rows left by an earlier test cannot change
		// the single-row answers of value.
		sql.createStatement().execute("DROP DATABASE IF EXISTS SovietLoginTest");
		config = new File(plugins, "SovietLogin/config.yml").toPath();
		Files.createDirectories(config.getParent());
		// Copies the plug-in's default config with the database renamed; if that exact text is
		// absent, replace changes nothing and the default name stays.
		String defaults = new String(getClass().getResourceAsStream("/config.yml").readAllBytes(), UTF_8);
		Files.writeString(config, defaults.replace("DATABASENAME: SovietLogin", "DATABASENAME: SovietLoginTest"));
		// The test class loader finds plugin.yml and the main class; config above sits in the data
		// folder only if plugin.yml names the plug-in SovietLogin.
		server = new ConsoleServer(getClass().getClassLoader(), plugins, new PrintStream(out, true, UTF_8));
		// Runs after the plug-in is enabled, since the database dropped above must exist again for
		// setCatalog to succeed.
		sql.setCatalog("SovietLoginTest");
	}

	@AfterEach
	void stop() throws Exception {
		// Runs onDisable; in stopSetsEveryoneOffline the server was already stopped once inside
		// the test.
		server.stop();
		sql.close();
	}

	/**
	 * Feeds the lines in order without ticking the clock, so no scheduled task runs between them.
	 */
	private String type(String... lines) {
		out.reset();
		for (String line : lines)
			server.line(line);
		return out.toString(UTF_8);
	}

	/**
	 * The clock runs 20 ticks a second, so seconds(60) is 1200 ticks, each advancing online
	 * players' ticksLived and running due tasks.
	 */
	private String seconds(int seconds) {
		out.reset();
		for (int tick = 0; tick < seconds * 20; tick++)
			server.tick();
		return out.toString(UTF_8);
	}

	private String register(String name) {
		return type("join " + name, "chat " + name + " /register secret1 secret1");
	}

	/**
	 * Gives the first column of the first row, or null when there is no row; later rows are
	 * ignored.
	 */
	private String value(String query) throws Exception {
		ResultSet result = sql.createStatement().executeQuery(query);
		return result.next() ? result.getString(1) : null;
	}

	@Test
	void joiningFreezesRemindsAndKicks() {
		// A new player is put in spectator mode and sent to the spawn, which the server starts at
		// 0, 64, 0.
		assertTrue(type("join bob").contains("bob is now in SPECTATOR\nbob teleported to 0.0 64.0 0.0"));
		String minute = seconds(60);
		// Splitting on the reminder gives one piece more than there are reminders, so 60 pieces
		// plus one means one reminder a second.
		assertEquals(60, minute.split("Please register").length - 1);
		assertFalse(minute.contains("kicked"));
		// The kick comes in the 61st second, and kicking runs the quit path too, hence the left
		// message.
		String kick = seconds(1);
		assertTrue(kick.contains("bob was kicked: You did not log in in time.") && kick.contains("bob left the server"));
	}

	@Test
	void registerMakesTheAccount() throws Exception {
		assertTrue(register("bob").contains("[bob] Registered and logged in.\nbob is now in SURVIVAL"));
		// The stored password must be a bcrypt hash of secret1 saved with a UUID.
		assertTrue(BCrypt.checkpw("secret1", value("SELECT password FROM users WHERE UUID IS NOT NULL")));
	}

	@Test
	void registerRefusals() {
		type("join bob");
		assertTrue(type("chat bob /register secret1").contains("Type your password twice"));
		// abcde has 5 characters, one under the minimum, so even a matching pair is refused like a
		// mismatch.
		assertTrue(type("chat bob /register abcde abcde").contains("must match and be at least 6"));
		assertTrue(type("chat bob /register secret1 secret2").contains("must match and be at least 6"));
		// After rejoining, a second register meets the existing account.
		type("chat bob /register secret1 secret1", "quit bob", "join bob");
		assertTrue(type("chat bob /register secret1 secret1").contains("registered already"));
	}

	@Test
	void loginAndL() {
		register("bob");
		type("quit bob", "join bob");
		assertTrue(type("chat bob /login secret1").contains("[bob] Logged in.\nbob is now in SURVIVAL"));
		// A rejoin from another address is not logged in by IP, leaving /l to do it.
		type("quit bob", "join bob 127.0.0.2");
		assertTrue(type("chat bob /l secret1").contains("[bob] Logged in."));
	}

	@Test
	void loginRefusalsAndWebsiteAccount() throws Exception {
		register("bob");
		type("quit bob", "join bob");
		assertTrue(type("chat bob /login").contains("Type your password"));
		// A too-short password and a wrong one get the same answer.
		assertTrue(type("chat bob /login abc").contains("Wrong password"));
		assertTrue(type("chat bob /login secret2").contains("Wrong password"));
		type("chat bob /login secret1");
		assertTrue(type("chat bob /login secret1").contains("logged in already"));
		String hash = BCrypt.hashpw("secret3", BCrypt.gensalt());
		// An account without a UUID; logging in with its password must fill in the joining
		// player's UUID.
		sql.createStatement().execute("INSERT INTO users (nick, password) VALUES ('ann', '" + hash + "')");
		type("join ann");
		assertTrue(type("chat ann /login secret3").contains("Logged in."));
		// The console player's UUID is derived from its name, so it is the same on every run.
		String uuid = server.players.get("ann").getUniqueId().toString();
		assertEquals(uuid, value("SELECT UUID FROM users WHERE nick = 'ann'"));
	}

	@Test
	void logsInAgainByIp() {
		register("bob");
		type("quit bob", "join bob", "chat bob /login secret1", "quit bob");
		assertTrue(type("join bob").contains("[bob] Logged in.\nbob is now in SURVIVAL"));
		type("quit bob", "join bob");
		// Exactly one playermove handler must stay registered however often bob joins and quits.
		assertEquals(1, HandlerList.handlers.stream().filter(handler -> handler.getKey() instanceof playermove).count());
	}

	@Test
	void ipLoginOnlyFromTheSameIpWithinExpiry() throws Exception {
		register("bob");
		type("quit bob", "join bob", "chat bob /login secret1", "quit bob");
		// A different address gets no automatic login, even right after a password login.
		assertFalse(type("join bob 127.0.0.2").contains("Logged in."));
		type("chat bob /login secret1", "quit bob");
		sql.createStatement().execute("UPDATE users SET last_login_with_password = NOW() - INTERVAL 8 DAY");
		assertFalse(type("join bob 127.0.0.2").contains("Logged in."));
	}

	@Test
	void changepwd() throws Exception {
		register("bob");
		// abc is too short as the new password, so the change fails even with the right old one.
		assertTrue(type("chat bob /changepwd secret1 abc").contains("was not changed"));
		assertTrue(type("chat bob /changepwd wrong12 secret2").contains("was not changed"));
		assertTrue(type("chat bob /changepwd secret1 secret2").contains("was changed"));
		type("quit bob", "join bob");
		assertTrue(type("chat bob /login secret2").contains("Logged in."));
		// With the table renamed the lookup fails, and the command must still report no change.
		sql.createStatement().execute("RENAME TABLE users TO users_gone");
		assertTrue(type("chat bob /changepwd wrong12 secret3").contains("was not changed"));
	}

	@Test
	void commandsBlockedBeforeLogin() {
		type("join bob");
		// The whole output is compared, so nothing else may be printed, neither usage nor unknown
		// command.
		assertEquals("[bob] Log in before using commands.\n", type("chat bob /list"));
	}

	@Test
	void chatBlockedBeforeLoginAndStoredAfter() throws Exception {
		type("join bob");
		assertEquals("[bob] Log in before chatting.\n", type("chat bob hello"));
		type("chat bob /register secret1 secret1");
		assertEquals("<bob> hi there\n", type("chat bob hi there"));
		// Once logged in, chat is printed normally and stored with the sender's name.
		assertEquals("hi there", value("SELECT message FROM messages WHERE nick = 'bob'"));
	}

	@Test
	void movingBlockedBeforeLogin() {
		type("join bob", "move bob 5 64 5");
		// The cancelled move leaves bob at the spawn's x of 0.
		assertEquals(0, server.players.get("bob").getLocation().getX());
		type("chat bob /register secret1 secret1", "move bob 5 64 5");
		assertEquals(5, server.players.get("bob").getLocation().getX());
	}

	@Test
	void pvpBlockedOnlyBetweenPlayersOfOneIp() {
		type("join bob", "join eve", "join ann 127.0.0.2");
		assertEquals("[bob] You can not hit a player from your own IP.\n", type("hit bob eve"));
		assertEquals("bob hit ann\n", type("hit bob ann"));
	}

	@Test
	void playtimeOnQuitAndOnDeath() throws Exception {
		register("bob");
		seconds(36);
		type("quit bob");
		// 36 seconds are 720 ticks, a hundredth of an hour, so one session gives 0.01 and the
		// second brings it to 0.02.
		assertEquals(0.01, Double.parseDouble(value("SELECT PLAYTIME FROM users")), 0.0001);
		type("join bob", "chat bob /login secret1");
		seconds(36);
		type("die bob");
		assertEquals(0.02, Double.parseDouble(value("SELECT PLAYTIME FROM users")), 0.0001);
	}

	@Test
	void joinAndLeaveMessagesAndOnlineFlag() throws Exception {
		assertTrue(register("bob").contains("bob joined the server"));
		// online + 0 turns the flag into a number, so the check reads 1 or 0.
		assertEquals("1", value("SELECT online + 0 FROM users"));
		assertTrue(type("quit bob").contains("bob left the server"));
		assertEquals("0", value("SELECT online + 0 FROM users"));
	}

	@Test
	void setspawnThenSpawnAndMovingCancels() {
		// op before joining creates bob with operator rights, which the console server turns into
		// every permission.
		type("op bob");
		register("bob");
		assertTrue(type("move bob 10 70 10", "chat bob /setspawn").contains("The spawn is set."));
		type("move bob 20 70 20", "chat bob /spawn");
		// Six seconds cover the countdown, and the teleport goes to the spot set earlier, 10 70
		// 10, not where bob stands.
		assertTrue(seconds(6).contains("Teleport to the spawn in 1 s, do not move.\nbob teleported to 10.0 70.0 10.0"));
		type("chat bob /spawn");
		seconds(1);
		// Moving one second into the countdown cancels it, so no teleport follows in the next 6
		// seconds.
		type("move bob 30 70 30");
		String after = seconds(6);
		assertTrue(after.contains("Teleport cancelled: you moved."));
		assertFalse(after.contains("teleported"));
	}

	@Test
	void setspawnAndSpawnRefusedWithoutPermission() {
		register("bob");
		assertEquals("[bob] No permission\n", type("chat bob /setspawn"));
		assertEquals("[bob] No permission\n", type("chat bob /spawn"));
	}

	@Test
	void sovietReloadReadsTheConfigAgain() throws Exception {
		type("op bob");
		register("bob");
		// Edits the file under the running plug-in, so the new text shows only if /SovietReload
		// reads it again.
		Files.writeString(config, Files.readString(config).replace("You are logged in already.", "Already in."));
		assertTrue(type("chat bob /SovietReload").contains("Config Reloded!"));
		assertEquals("[bob] Already in.\n", type("chat bob /login secret1"));
	}

	@Test
	void consoleCommandRefused() {
		// The console is refused, and because onCommand returned false the server prints the usage
		// from plugin.yml with <command> filled in.
		assertEquals("/spawn teleports you to the spawn\n", type("/spawn"));
	}

	@Test
	void stopSetsEveryoneOffline() throws Exception {
		register("bob");
		// Stopping runs onDisable, which must clear the online flag of a player who never quit.
		server.stop();
		assertEquals("0", value("SELECT online + 0 FROM users"));
	}
}
