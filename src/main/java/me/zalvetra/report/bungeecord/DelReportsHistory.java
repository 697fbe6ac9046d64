/*
 * Implements the /delreports proxy command, which erases the stored report history for one player
 * name, along with tab completion over online player names. When the config's MySQL switch is on,
 * the deletion runs as a scheduled task that removes every bReport row for that name. Otherwise
 * the name's section under "Players." in the YAML store is cleared and the file is rewritten.
 * Player and console senders follow the same steps and differ only in who receives the replies.
 * Replies come from config templates where & becomes a § color code and %player% becomes the name.
 */
package me.zalvetra.report.bungeecord;

import com.google.common.collect.ImmutableSet;

import java.sql.PreparedStatement;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;

public class DelReportsHistory extends Command implements TabExecutor{
	/**
	 * Registers under the name "delreports" with no permission passed to the superclass, so the
	 * permission check happens inside execute.
	 */
	public DelReportsHistory() {
        super("delreports");
    }

    /**
     * Suggests online player names whose lowercase form starts with the lowercased first argument;
     * for example "al" matches both "Alex" and "alice". Any other argument count gets an empty
     * immutable set, and the HashSet drops repeated names.
     */
    @Override
    public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
        if (args.length != 1) {
            return ImmutableSet.of();
        }
        Set<String> matches = new HashSet<String>();
        if (args.length == 1) {
            String search = args[0].toLowerCase();
            for (ProxiedPlayer player : Main.instance.getProxy().getPlayers()) {
                if (player.getName().toLowerCase().startsWith(search)) {
                    matches.add(player.getName());
                }
            }
            return matches;
        }
        return matches;
    }
	
    /**
     * Does nothing unless MySQL storage is enabled. The existence query and the DELETE are handed
     * to the proxy scheduler with zero delay, so they run off the command thread. The existence
     * check decides which reply the staff sender gets. Any exception is printed, and then no reply
     * is sent.
     */
    private void delReportMySQL(String player, CommandSender staff) {
	    if(Main.getInstance().MySQL()) {
	    	Main.getInstance().getProxy().getScheduler().schedule(Main.getInstance(), new Runnable() {

				@Override
				public void run() {
					try {
                        if(MYSQL.MYSQLContainsPlayer(player)) {
                            PreparedStatement delete = Main.connection.prepareStatement("DELETE FROM `bReport` WHERE Player=?");
                            delete.setString(1, player);
                            delete.execute();
                            delete.close();
                            staff.sendMessage(Main.cg.getString("History_Deleted").replace("&", "§").replace("%player%", player));
                        }else {
                        	staff.sendMessage(Main.cg.getString("Reports_Empty").replace("&", "§").replace("%player%", player));
                        }

                    }catch(Exception e) {
                            e.printStackTrace();
                    }
				}
	    		
	    	}, 0, TimeUnit.MILLISECONDS);
	    }
    }
	/**
	 * Needs exactly one argument and the breport.command.delhistory permission. The name is
	 * switched to the online player's exact name when one is found; otherwise the raw argument is
	 * used, so an offline player's history can still be removed if the name is typed as stored.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void execute(CommandSender sender, String[] args) {
		if(sender instanceof ProxiedPlayer) {
			ProxiedPlayer player = (ProxiedPlayer) sender;
			if(args.length == 1) {
				ProxiedPlayer target = Main.getInstance().getProxy().getPlayer(args[0]);
				if(sender.hasPermission("breport.command.delhistory")){
					if(Main.getInstance().MySQL()) {
						// In MySQL mode the method returns here, so the YAML data file is left
						// untouched.
						delReportMySQL(target != null ? target.getName() : args[0], player);
						return;
					}
					if(target != null) {
						if(Main.db.contains("Players." + target.getName())) {
							// Setting the section to null drops the whole player entry, reports
							// list included. createFiles only recreates the folder or files if
							// they are missing, and saveFile then writes the in-memory db over
							// data_base.yml.
							Main.db.set("Players." + target.getName(), null);
							player.sendMessage(Main.cg.getString("History_Deleted").replace("&", "§").replace("%player%", target.getName()));
							Main.instance.createFiles();
							Main.instance.saveFile();
						}else {
							// The empty-history reply uses the raw argument, not the online
							// player's name.
							player.sendMessage(Main.cg.getString("Reports_Empty").replace("&", "§").replace("%player%", args[0]));
						}
					}else {
						if(Main.db.contains("Players." + args[0])){
							Main.db.set("Players." + args[0], null);
							player.sendMessage(Main.cg.getString("History_Deleted").replace("&", "§").replace("%player%", args[0]));
							Main.instance.createFiles();
							Main.instance.saveFile();
						}else {
							player.sendMessage(Main.cg.getString("Reports_Empty").replace("&", "§").replace("%player%", args[0]));
						}
					}	
				}else {
					player.sendMessage("§b[BReport] §cYou dont have permission to use this command!");
				}
			}else {
				player.sendMessage(Main.cg.getString("DelHistory_Usage").replace("&", "§"));
			}
		}else {
			if(args.length == 1) {
				if(sender.hasPermission("breport.command.delhistory")){
					ProxiedPlayer target = Main.getInstance().getProxy().getPlayer(args[0]);
					if(Main.getInstance().MySQL()) {
						delReportMySQL(target != null ? target.getName() : args[0], sender);
						return;
					}
					if(target != null) {
						if(Main.db.contains("Players." + target.getName())) {
							Main.db.set("Players." + target.getName(), null);
							sender.sendMessage(Main.cg.getString("History_Deleted").replace("&", "§").replace("%player%", target.getName()));
							Main.instance.createFiles();
							Main.instance.saveFile();
						}else {
							sender.sendMessage(Main.cg.getString("Reports_Empty").replace("&", "§").replace("%player%", args[0]));
						}
					}else {
						if(Main.db.contains("Players." + args[0])){
							Main.db.set("Players." + args[0], null);
							sender.sendMessage(Main.cg.getString("History_Deleted").replace("&", "§").replace("%player%", args[0]));
							Main.instance.createFiles();
							Main.instance.saveFile();
						}else {
							sender.sendMessage(Main.cg.getString("Reports_Empty").replace("&", "§").replace("%player%", args[0]));
						}
					}	
				}else {
					sender.sendMessage("§b[BReport] §cYou dont have permission to use this command!");
				}
			}else {
				sender.sendMessage(Main.cg.getString("DelHistory_Usage").replace("&", "§"));
			}
		}
	}

}
