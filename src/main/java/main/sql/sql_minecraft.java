/*
 * Keeps one JDBC connection to MySQL and runs the plugin's account queries on it: registration,
 * password login and change, online flags, chat logging, playtime totals and remembered login
 * addresses. fill_data sets the settings, mysqlSetup opens the connection, and createdatabase
 * builds the schema; every other method expects an open connection from getConnection. Accounts
 * are rows in users, mostly matched by UUID, and messages references them through user_id. SQL
 * errors are printed and turned into false, an early return or nothing.
 */
package main.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import main.hashpassword.hashpassword;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class sql_minecraft {

	/**
	 * Every query qualifies its tables with this schema name, so it need not match the path in the
	 * connection URL.
	 */
	private String database = "SovietLogin";
	private String host = "localhost";
	private String username = "root";
	private String password = "";
	private String character = "utf8";
	private String collate = "utf8_unicode_ci";
	/**
	 * Path part of the connection URL only; no query relies on it, because each one names the
	 * schema explicitly.
	 */
	private String database1 ="";
	private Connection connection;
	private int port = 3306;

	public void mysqlSetup() {
		
		try {
			// Locking on this instance keeps two callers from both finding no open connection and
			// each opening one.
			synchronized (this) {
				if (getConnection() != null && !getConnection().isClosed()) {
					return;
				}

				Class.forName("com.mysql.jdbc.Driver");
				// The URL options ask the driver to reconnect up to 10 times and to use the
				// configured character encoding.
				setConnection(DriverManager.getConnection("jdbc:mysql://" + this.host + ":" + this.port + "/" + database1
						+ "?autoReconnect=true&useUnicode=yes&characterEncoding=" + this.character+"&maxReconnects=10", this.username,
						this.password));
				Bukkit.getConsoleSender().sendMessage(ChatColor.RED + "DataBase Connected");
			}
		} catch (SQLException e) {
		
			// On failure the connection field keeps its previous value, possibly null.
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
		
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true when the password matches the row for this player's exact name; rows are found
	 * by UUID, or by nick for rows that have no UUID yet.
	 */
	public boolean loginplayer(Player player, String pass){
		PreparedStatement statment;
		
		try {
			statment = getConnection().prepareStatement("SELECT * FROM `" + this.database + "`.`users` WHERE `UUID` LIKE ? OR (`UUID` IS NULL AND `nick` LIKE ?)");
			statment.setString(1, player.getUniqueId().toString());
			statment.setString(2, player.getName());
			ResultSet res = statment.executeQuery();
			if(res.next()){			
				do{
					// LIKE treats _ and % as wildcards and may ignore case, so only a row whose
					// nick equals the name exactly is used; a UUID row stored under an older name
					// is skipped.
					if(player.getName().equals(res.getString("nick"))){
						int id = res.getInt("user_id");
						// Columns 3 and 5 are password and UUID, in the order createdatabase
						// defines them.
						if(new hashpassword().checkhash(pass,res.getString(3))){
							// A stored UUID of at least five characters counts as already bound;
							// otherwise this row gets the player's UUID written into it.
							if(res.getString(5)!=null&&res.getString(5).length()>=5){					
								return true;
							}else{
								PreparedStatement stat;
								stat = getConnection().prepareStatement("UPDATE `"+ this.database + "`.`users` SET `UUID` = ? WHERE `user_id` = ?");
								stat.setString(1, player.getUniqueId().toString());
								stat.setInt(2, id);
								stat.executeUpdate();							
								System.out.println("Player logged from website!");
								return true;
							}
						}else{
							// The first exact-nick row decides: a wrong password returns false
							// without looking at later rows.
							return false;
						}	
					}
				}while(res.next());
			}
		} catch (SQLException e) {
		
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Checks curpass against the hash stored for this UUID, then stores a new BCrypt hash of
	 * newpass; returns false when there is no row, the password is wrong or SQL fails.
	 */
	public boolean changepwd(Player player,String curpass,String newpass){
		PreparedStatement statment;
		try{
			statment = getConnection().prepareStatement("SELECT `password` FROM `" + this.database + "`.`users` WHERE `UUID` LIKE ?");
			statment.setString(1, player.getUniqueId().toString());
			ResultSet res = statment.executeQuery();
			if(res.next()){
				if(!new hashpassword().checkhash(curpass,res.getString(1)))
					return false;
			}else
				return false;
		}catch(SQLException e){
			e.printStackTrace();
			return false;
		}
		try{
			statment = getConnection().prepareStatement("UPDATE `" + this.database + "`.`users` SET `password` = ? WHERE `UUID` LIKE ?");
			statment.setString(1, new hashpassword().hashpasswordsc(newpass));
			statment.setString(2, player.getUniqueId().toString());
			statment.executeUpdate();
		}catch(SQLException e){
				e.printStackTrace();
				return false;
		}
		return true;
	}
	/**
	 * Refuses to register when any row already has this UUID or exactly this nick. Otherwise
	 * inserts a row with a new hash, the current time and zero playtime; online, ip and last login
	 * stay null.
	 */
	public boolean registerplayer(Player player, String pass){
		PreparedStatement statment;
		try {
			statment = getConnection().prepareStatement("SELECT * FROM `" + this.database + "`.`users` WHERE `UUID` LIKE ?");
			String UIDD = player.getUniqueId().toString();
			statment.setString(1,UIDD);
			ResultSet res = statment.executeQuery();
			if(res.next())
				return false;
			statment = getConnection().prepareStatement("SELECT * FROM `" + this.database + "`.`users` WHERE `nick` LIKE ?");
			statment.setString(1,player.getName());
			res = statment.executeQuery();
			if(res.next()){
				do{
					if(player.getName().equals(res.getString("nick")))
						return false;
				}while(res.next());
			}
			PreparedStatement stattment = getConnection().prepareStatement("INSERT INTO `"+ this.database + "`.`users` (nick,password,UUID,REGISTERDATE,PLAYTIME) VALUES (?,?,?,NOW(),?)");
			String playername = player.getName();
			String password1 = new hashpassword().hashpasswordsc(pass);
			String UUID = player.getUniqueId().toString();
			
			stattment.setString(1, playername);
			stattment.setString(2, password1);
			stattment.setString(3, UUID);
			stattment.setDouble(4, 0.0D);
			
			stattment.execute();
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	/**
	 * For a single UUID, only online values 0 and 1 issue an update; any other value does nothing.
	 */
	public void setonline(int online, String UIDD){
		if(UIDD!="*"){  ///codes that run for 1 logged player
			if(online == 0){
				PreparedStatement statment;
				try{
					statment = getConnection().prepareStatement("UPDATE `" + this.database + "`.`users` SET `online` = 0 WHERE `UUID` LIKE ?");
					statment.setString(1, UIDD);
					statment.executeUpdate();
				}catch(SQLException e){
					e.printStackTrace();
				}
			}
			if(online == 1){
				PreparedStatement statment;
				try{
					statment = getConnection().prepareStatement("UPDATE `" + this.database + "`.`users` SET `online` = 1 WHERE `UUID` LIKE ?");
					statment.setString(1, UIDD);
					statment.executeUpdate();
				}catch(SQLException e){
					e.printStackTrace();
				}
			}
		}else{ //single query that sets the online flag of all players
			try {
				PreparedStatement statment = getConnection().prepareStatement("UPDATE `" + this.database + "`.`users` SET `online` = " + online);
				statment.executeUpdate();
			} catch(SQLException e){
				e.printStackTrace();
			}
		}
	}
	/**
	 * Uses the same matching as loginplayer and returns true only when a found row's nick equals
	 * the name exactly, so it tells whether loginplayer has a row to check.
	 */
	public boolean playerexist(Player player){
		PreparedStatement statment;
		try{
			statment = getConnection().prepareStatement("SELECT * FROM `" + this.database + "`.`users` WHERE `UUID` LIKE ? OR (`nick` LIKE ? AND `UUID` IS NULL)");
			String UIDD = player.getUniqueId().toString();
			statment.setString(1,UIDD);
			statment.setString(2,player.getName());
			ResultSet res = statment.executeQuery();
			if(res.next()){
				do{
					if(player.getName().equals(res.getString("nick")))
						return true;
				}while(res.next());
				
			}
		} catch (SQLException e){
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Creates the schema, users and messages if absent, each in its own try, so a failed step does
	 * not stop the next.
	 */
	public void createdatabase(){
		PreparedStatement statment;
		try{
			statment = getConnection().prepareStatement("CREATE DATABASE IF NOT EXISTS `"+this.database+"` DEFAULT CHARACTER SET ? COLLATE ?");
			statment.setString(1, this.character);
			statment.setString(2, this.collate);
			statment.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// users must exist before messages, because messages has a foreign key on users.user_id;
		// the column order of users also fixes the positions loginplayer reads.
		try {
			statment = getConnection().prepareStatement("CREATE TABLE IF NOT EXISTS `"+this.database+"`.`users` "+
		"(user_id int NOT NULL AUTO_INCREMENT,"+
		"nick varchar(100),"+
		"password varchar(500),"+
		"online bit,"+
		"UUID varchar(60),"+
		"PLAYTIME double,"+
		"ip varchar(60),"+
		"last_login_with_password datetime,"+
		"REGISTERDATE datetime,"+
		"PRIMARY KEY (user_id))");
			statment.executeUpdate();
		}catch(SQLException e){
			e.printStackTrace();
		}
		try{
			statment = getConnection().prepareStatement("CREATE TABLE IF NOT EXISTS `"+this.database+"`.`messages` "+
		"(message_id int NOT NULL AUTO_INCREMENT,"+
		"user_id int,"+
		"nick varchar(100),"+
		"UUID varchar(60),"+
		"message varchar(500),"+
		"DATE datetime,"+
		"PRIMARY KEY (`message_id`),"+
		"INDEX `fk_user_id` (`user_id` ASC),"+
		"constraint `fk_user_id` foreign key (`user_id`) references `"+this.database+"`.`users` (`user_id`))");
			statment.executeUpdate();
		}catch(SQLException e){
			e.printStackTrace();
		}
			
	}
	/**
	 * Looks up user_id by UUID and logs the message under it with the current time; when the UUID
	 * has no row, returns false without inserting.
	 */
	public boolean putmessage(String nick,String uuid,String Message){
		PreparedStatement statment;
		int user_id = 0;
		try{
			statment = getConnection().prepareStatement("SELECT * FROM `" + this.database + "`.`users` WHERE `UUID` LIKE ?");
			statment.setString(1, uuid);
			ResultSet set = statment.executeQuery();
			if(set.next())
				user_id = set.getInt(1);
			else{
				statment.close();
				return false;
			}
			statment.close();
		} catch (SQLException e){
			e.printStackTrace();
		}
		try {
			statment = getConnection().prepareStatement("INSERT INTO `" + this.database + "`.`messages` (user_id,nick,UUID,message,date) VALUES(?,?,?,?,NOW())");
			statment.setInt(1, user_id);
			statment.setString(2, nick);
			statment.setString(3, uuid);
			statment.setString(4, Message);
			statment.executeUpdate();
			statment.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return true;
	}
	/**
	 * Reads PLAYTIME from the first row matching UUID or nick, then writes the sum to every
	 * matching row; for example, a stored 1.5 plus 0.25 becomes 1.75.
	 */
	public void putplaytime(Player player,double playtime){
		PreparedStatement statment;
		double getPlaytime = 0;
		try{
			statment = getConnection().prepareStatement("SELECT `PLAYTIME` FROM `" + this.database + "`.`users` WHERE `UUID` LIKE ? OR `nick` LIKE ?");		
			statment.setString(1, player.getUniqueId().toString());
			statment.setString(2, player.getName());
			ResultSet res = statment.executeQuery();
			res.next();
			getPlaytime = res.getDouble(1);
		}catch(SQLException e){
			e.printStackTrace();
			return;
		}
		try {
			statment = getConnection().prepareStatement("UPDATE `" + this.database + "`.`users` SET `PLAYTIME` = ? WHERE `UUID` LIKE ? OR `nick` LIKE ?");
			statment.setDouble(1, playtime+getPlaytime);
			statment.setString(2, player.getUniqueId().toString());
			statment.setString(3, player.getName());
			statment.executeUpdate();
		}catch(SQLException e){
			e.printStackTrace();
		}
	}
	/**
	 * Returns true only when the stored ip equals the player's current address, ignoring case, and
	 * the last password login is fewer than expires days old.
	 */
	public boolean check_ip(Player player,int expires){
		PreparedStatement statment;
		try{
			statment = getConnection().prepareStatement("SELECT `users`.`ip` FROM `" + this.database + "`.`users` WHERE"+
		" `users`.`UUID` LIKE ? AND ? >DATEDIFF(NOW(),`last_login_with_password`)");
			statment.setString(1, player.getUniqueId().toString());
			statment.setInt(2, expires);
			ResultSet res = statment.executeQuery();
			if(res.next()){
				String resu = res.getString(1);
				String ip = only_ip(player);
				// A NULL ip, as stored by insert_ip with resetip, never matches.
				if((resu!=null)&&(resu.equalsIgnoreCase(ip)))
					return true;
			}
		}catch(SQLException e){
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Stamps last_login_with_password with the current time and stores either the current address
	 * or, when resetip is true, NULL, which makes check_ip fail until the next normal call.
	 */
	public void insert_ip(Player player,boolean resetip){
		if(!resetip){
			try{
				PreparedStatement statment = getConnection().prepareStatement("UPDATE `" + this.database + "`.`users` SET `ip` =?,`last_login_with_password` = NOW() WHERE "+
		"`UUID` LIKE ?");
				statment.setString(1, only_ip(player));
				statment.setString(2, player.getUniqueId().toString());
				statment.executeUpdate();
			}catch(SQLException e){
				e.printStackTrace();
			}
		}else{
			try{
				PreparedStatement statment = getConnection().prepareStatement("UPDATE `" + this.database + "`.`users` SET `ip` = Null,`last_login_with_password` = NOW() WHERE "+
		"`UUID` LIKE ?");
				statment.setString(1, player.getUniqueId().toString());
				statment.executeUpdate();
			}catch(SQLException e){
				e.printStackTrace();
			}
		}
	}
	/**
	 * Reduces the socket address to bare address text by deleting colons, slashes, the port digits
	 * and any resolved host name from its string form.
	 */
	public String only_ip(Player player){
		String full_ip = player.getAddress().toString();
		int port = player.getAddress().getPort();
		String host_name = player.getAddress().getHostName();
		full_ip = full_ip.replace(":", "");
		full_ip = full_ip.replace("/","");
		// With port 25565, every occurrence of "25565" is removed from the remaining text.
		full_ip = full_ip.replace(Integer.toString(port),"");
		// without reverse DNS the host name is the address itself
		if(!host_name.equals(full_ip))
			full_ip = full_ip.replace(host_name, "");
		return full_ip;	
	}
	/**
	 * Host, port, user, password and character set feed the URL built in mysqlSetup, so they take
	 * effect only if set before it; database and collate are read when later queries run.
	 */
	public void fill_data(String db, String ht, String us, String pwd, String ch,String cl,int pt){
		database = db;
		host = ht;
		username = us;
		password = pwd;
		character = ch;
		collate = cl;
		port = pt;
	}

	/**
	 * After closing, mysqlSetup sees isClosed and opens a new connection.
	 */
	public void closeConnection() {
		try {
			connection.close();
		} catch (SQLException e) {
		
			e.printStackTrace();
		}
	}
	public Connection getConnection() {
		return connection;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}
}
