/*
 * Holds MySQL connection details and static helpers that all work through the shared
 * Main.connection field: opening it, creating the bReport table, and testing whether a player name
 * has a row. Each row stores a player name of up to 16 characters, a UUID string and the joined
 * reports text.
 */
package me.zalvetra.report.bungeecord;

import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class MYSQL {
		private String ip;
		private String port;
		private String username;
		private String database;
		private String password;
			
			public MYSQL(String ip, String port, String username, String database, String password) {
				this.ip = ip;
				this.port = port;
				this.username = username;
				this.database = database;
				this.password = password;
			}
			/**
			 * Replaces Main.connection with a new JDBC connection built from the stored host, port
			 * and database. On failure the previous value is kept and the error is logged.
			 */
			public synchronized void Connect() {
				try {
					Main.connection = DriverManager.getConnection("jdbc:mysql://" + ip + ":" + port + "/" + database, username, password);
					Main.getInstance().getLogger().info("§b[bReport] §aConnected with MySQL");
				} catch (SQLException e) {
					e.printStackTrace();
					Main.getInstance().getLogger().info("§b[bReport] §cError to connect with MySQL!");
				}
			}
			
			/**
			 * Returns true when at least one row matches the exact name. Being static
			 * synchronized, it serialises calls from scheduler threads. Any error, including a
			 * null connection, yields false.
			 */
			public static synchronized boolean MYSQLContainsPlayer(String player) {
				try {
					PreparedStatement mysql = Main.connection.prepareStatement("SELECT * FROM `bReport` WHERE Player=?;");
					mysql.setString(1, player);
					ResultSet set = mysql.executeQuery();
					boolean contains = false;
					if (set.next()) {
						contains = true;
					}
					mysql.close();
					return contains;
			    } catch (Exception e) {
			        e.printStackTrace();
			        return false;
			    }
			}
			/**
			 * IF NOT EXISTS makes the call harmless on every enable once the table is there.
			 */
			public static void createTable() {
			    try {
			        Statement statement = Main.connection.createStatement();
			        statement.executeUpdate("CREATE TABLE IF NOT EXISTS `bReport` (Player varchar(16), UUID TEXT, Reports TEXT)");
			        statement.close();
			    }catch (SQLException e) {
			        e.printStackTrace();
			    }
		}
}
