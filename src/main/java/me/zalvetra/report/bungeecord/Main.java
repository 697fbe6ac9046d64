/*
 * Plugin entry point. It loads the YAML config and data files, registers the commands and the join
 * listener, runs an update check, and, when MYSQL.ENABLED is true, opens the shared JDBC
 * connection and makes sure the table exists. Its static fields are the state the other classes
 * read: the instance, the config (cg), the YAML report store (db) and the SQL connection. onEnable
 * sets instance first because createFiles, registerConfig and the commands all reach files through
 * it. Commands that change the YAML store call createFiles and then saveFile to persist db.
 */
package me.zalvetra.report.bungeecord;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class Main extends Plugin {
    public static Main instance;
    /**
     * Loaded from config.yml and holds the message templates, MySQL settings, cooldown and reason
     * rules; registerConfig replaces it on reload.
     */
    public static Configuration cg;
    /**
     * Report store loaded from data_base.yml, where each player entry sits under "Players.<name>"
     * with a "reports" string list.
     */
    public static Configuration db;
    /**
     * Stays null unless MySQL is enabled and the connection in onEnable succeeds.
     */
    public static Connection connection;
    @Override
    public void onEnable() {
        instance = this;
        // The files must exist before registerConfig loads them, so any missing ones are copied
        // from the bundled resources first.
        createFiles();
        registerConfig();
        getLogger().info("");
        getLogger().info("§a######################");
        getLogger().info("§a# §bBungeeCord Report");
        getLogger().info("§a# §3by @" + "PluginAuthor" + " §7| " +  "§3" + getDescription().getVersion());
        getLogger().info("§a#######################");
        
        getProxy().getPluginManager().registerCommand(this, new ReloadConfigCommand());
        getProxy().getPluginManager().registerCommand(this, new ReportCommand());
        getProxy().getPluginManager().registerListener(this, new MsgToiFedeFCOnJoin());
        getProxy().getPluginManager().registerCommand(this, new GotoCommand());
        getProxy().getPluginManager().registerCommand(this, new ReportsCheck());
        getProxy().getPluginManager().registerCommand(this, new DelReportsHistory());
        
        // The update check result only decides which banner is logged; if it throws, the error is
        // printed and startup goes on.
        SpigotUpdater up = new SpigotUpdater(instance, 50509);
        String current = getDescription().getVersion();
        try {
        	if(up.checkForUpdates()) {
            	getLogger().info("");
                getLogger().info("§d" + "§m-----------------------------");
                getLogger().info("      §f§lBReport §8- §eActivated");
                getLogger().info("");
                getLogger().info("       §aUpdate avaible");
                getLogger().info("§fDownload the new version from: §bhttps://www.spigotmc.org/resources/bungeecord-report-free-custom-messages-goto-system-storage-reports.50509/");
                getLogger().info("§d" + "§m-----------------------------");
                getLogger().info("");
            }else{
            	getLogger().info("");
                getLogger().info("§d" + "§m-----------------------------");
                getLogger().info("      §f§lBReport §8- §eActivated");
                getLogger().info("");
                getLogger().info("      §aUpdates no avaible");
                getLogger().info("§fYour version: §a" + current);
                getLogger().info("§d" + "§m-----------------------------");
                getLogger().info("");
            }
        } catch (Exception e) {
            e.printStackTrace();
		}
        if(MySQL()) {
	        	try {
		  			String ip = cg.getString("MYSQL.HOST");
		  			int port = cg.getInt("MYSQL.PORT");
		  			String database = cg.getString("MYSQL.DATABASE");
		  			String username = cg.getString("MYSQL.USERNAME");
		  			String password = cg.getString("MYSQL.PASSWORD");
		  			connection = DriverManager.getConnection("jdbc:mysql://" + ip + ":" + port + "/" + database, username, password);
		  			MYSQL.createTable();
		  			getLogger().info("§b[bReport] §aConnected with MySQL");
	  		} catch (SQLException e) {
	  			e.printStackTrace();
	  			getLogger().info("§b[bReport] §cError to connect with MySQL!");
	  		}
        }
    }
    public static Main getInstance() {
        return instance;
    }
    /**
     * Reads the flag from the current cg on each call, so after /breload later commands pick the
     * storage mode from the new config.
     */
    public boolean MySQL() {
    	if(cg.getBoolean("MYSQL.ENABLED")) {
    		return true;
    	}
    	return false;
    }
	
    /**
     * Writes the whole in-memory db over data_base.yml; IO errors are only printed.
     */
    public void saveFile() {
    	try{
    		ConfigurationProvider.getProvider(YamlConfiguration.class).save(db, new File(instance.getDataFolder(), "data_base.yml"));
        }catch(IOException e){
            e.printStackTrace();
        }
    }
    /**
     * Creates the data folder, then copies config.yml and data_base.yml from bundled resources
     * only when they are absent, so existing files keep their contents.
     */
    public void createFiles() {
    	if (!getDataFolder().exists())
            getDataFolder().mkdir();
    	File file = new File(getDataFolder(), "config.yml");
    	File dbFile = new File(getDataFolder(), "data_base.yml");
    	
    	if (!file.exists()) {
            try {
			    InputStream in = this.getResourceAsStream("config.yml");
			    Files.copy(in, file.toPath());
			    in.close();
            } catch (IOException e) {
            	e.printStackTrace();
            }
        }
    	if (!dbFile.exists()) {
            try {
			    InputStream in = this.getResourceAsStream("data_base.yml");
			    Files.copy(in, dbFile.toPath());
			    in.close();
            } catch (IOException e) {
            	e.printStackTrace();
            }
        }
    }
    /**
     * Loads both files into new Configuration objects. If the second load throws, cg already holds
     * the new config while db keeps its previous value.
     */
    public static void registerConfig() {
    	try {
	      cg = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(instance.getDataFolder(), "config.yml"));
	      db = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(instance.getDataFolder(), "data_base.yml"));
    	}catch(IOException e) {
    		e.printStackTrace();
    	}
      }
}
