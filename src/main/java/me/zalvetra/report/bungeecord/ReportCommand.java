/*
 * Implements /report <player> <reason...>, which lets a player flag another online player for
 * staff. After the permission, cooldown, exemption and self-report checks, it builds the reason
 * text and broadcasts a formatted notice with a clickable /goto link to every online holder of
 * breport.reports.receive. It then stores a dated line, either in the MySQL table through a
 * scheduler task or in the YAML db under the target's name. A per-instance map from reporter names
 * to last-report times enforces the cooldown. Tab completion suggests online names for the first
 * argument.
 */
package me.zalvetra.report.bungeecord;

import com.google.common.collect.ImmutableSet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;

public class ReportCommand extends Command implements TabExecutor {
	public ReportCommand() {
		super("report");
	}
	/**
	 * Maps each reporter's name to the epoch milliseconds of their last completed report; nothing
	 * in this class removes entries.
	 */
	public HashMap<String, Long> cooldowns = new HashMap<String, Long>();
	
    @Override
    public void execute(CommandSender sender, String[] args) {
        if (sender instanceof ProxiedPlayer) {
            final ProxiedPlayer player = (ProxiedPlayer) sender;
            if (player.hasPermission("breport.command.report")) {
                if (args.length >= 2) {
                	ProxiedPlayer target = Main.instance.getProxy().getPlayer(args[0]);
                	// The cooldown length in seconds is read on each call, so a config reload
                	// changes it for the next command.
                	int cooldown = Main.cg.getInt("Report_Cooldown");
                	if(cooldowns.containsKey(player.getName())) {
                        // Works in whole seconds. With a 60 second cooldown and a last report at
                        // 1000 s, a command at 1045 s gives 1000 + 60 − 1045 = 15 and is refused;
                        // at 1060 s it gives 0 and passes.
                        long secondsLeft = ((cooldowns.get(player.getName()) / 1000) + cooldown) - (System.currentTimeMillis() / 1000);
                        if(secondsLeft>0) {
                            player.sendMessage(Main.cg.getString("Cooldown_Wait").replace("&", "§").replace("%player%", player.getName()).replace("%time%", "" + secondsLeft));
                            return;
                        }
                    }
                	if (target == null) {
                		player.sendMessage(Main.cg.getString("Player_Offline").replace("&", "§"));
                	}else {
                		if(target.hasPermission("breport.command.exempt")) {
                			player.sendMessage(Main.cg.getString("Cant_Report").replace("&", "§").replace("%player%", target.getName()));
                			return;
                		}
                		if(target.getName() == player.getName()) {
                			player.sendMessage(Main.cg.getString("Cant_Report_Your_Self").replace("&", "§"));
                			return;
                		}
                		// With free reasons, every argument after the name is appended with a
                		// trailing space, so "hack fly" becomes "hack fly ". With
                		// Restricted-Reasons on, only the second argument is used, and it must
                		// appear exactly, case included, in Reasons-Allowed.
                		String mensaje = "";
                		if(!Main.cg.getBoolean("Restricted-Reasons")) {
                			for (int i = 1; i < args.length; i++) {
                        		mensaje += args[i] + " ";
                        	}
                		}else {
                			List<String> reasons = Main.cg.getStringList("Reasons-Allowed");
                			if(!reasons.contains(args[1])) {
                				player.sendMessage(Main.cg.getString("Report-Reason").replace("&", "§"));
                				return;
                			}
                			mensaje = args[1];
                		}
                      	// The target's current server name feeds the notice lines, the hover text
                      	// and the /goto click command.
                      	String serverdelReportado = target.getServer().getInfo().getName();
                        player.sendMessage(Main.cg.getString("Player_Reported").replace("&", "§").replace("%player%", target.getName()));
                        for (ProxiedPlayer staffs : Main.instance.getProxy().getPlayers()) {
                            if (staffs.hasPermission("breport.reports.receive")) {
                                // Each Report_Format line has its placeholders filled and its &
                                // codes translated, then goes out as a separate message.
                                List<String> msg = Main.cg.getStringList("Report_Format");
                                for (String s : msg) {
                                    s = s.replace("%player%", player.getName()).replace("%player2%", target.getName()).replace("%server%", serverdelReportado).replace("%reason%", mensaje);
                                    staffs.sendMessage(ChatColor.translateAlternateColorCodes('&', s));
                                }
                                TextComponent gooto = new TextComponent();
                                String gotomsg = Main.cg.getString("Goto_Msg").replace("&", "§");
                                gooto.setText(gotomsg);
                                String gotomsgHover = Main.cg.getString("Goto_Hover_Msg").replace("&", "§").replace("%player%", target.getName()).replace("%server%", serverdelReportado);
                                gooto.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(gotomsgHover).create()));
                                // The click runs /goto with the server name, so staff are sent to
                                // the reported player's server.
                                gooto.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,"/goto " + serverdelReportado));
                                staffs.sendMessage(gooto);
                                staffs.sendMessage(Main.cg.getString("Report_Format_Footer").replace("&", "§"));
                            }
                        }
                    	// The stored date uses a two-digit day, a two-digit month and a four-digit
                    	// year separated by slashes, placed into the Storege_Format template.
                    	Date now = new Date();
                      	SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
                    	String storedReport = Main.cg.getString("Storege_Format").replace("%player%", player.getName()).replace("%player2%", target.getName()).replace("%reason%", mensaje).replace("%date%", format.format(now));
                    	if(Main.getInstance().MySQL()) {
            		    	setReportWithMySQL(target, storedReport);
            		    }else {
                		    // Appends to the target's existing list, or to a new empty list when
                		    // there is none, then writes the file at once.
                		    List<String> reportes = Main.db.getStringList("Players." + target.getName() + ".reports");
                	      	reportes.add(storedReport);
                	      	Main.db.set("Players." + target.getName() + ".reports", reportes);
                	      	Main.instance.createFiles();
                	      	Main.instance.saveFile();
            		    }
                      	// The cooldown starts only here, after the report has been sent and
                      	// stored; every refusal above returns earlier.
                      	cooldowns.put(player.getName(), System.currentTimeMillis());
		            }
                }else {
                	player.sendMessage(Main.cg.getString("Usage").replace("&", "§"));
                }
            }else {
	            	player.sendMessage(Main.cg.getString("No_Permission").replace("&", "§"));
	            }
        }else {
        	sender.sendMessage("§b[BReport] §cCommand only for players :P");
        }
    }
    
    /**
     * Runs on the proxy scheduler with zero delay. An existing row gets the new report put in
     * front of its Reports text with a comma, while a new row starts with the report followed by
     * ", ". For example, reports A then B give "A, " and then "B,A, ". SQL errors are only
     * printed.
     */
    private void setReportWithMySQL(ProxiedPlayer player, String razon) {
		
		Main.getInstance().getProxy().getScheduler().schedule(Main.getInstance(), new Runnable() {

			@Override
			public void run() {
				try {
					if (MYSQL.MYSQLContainsPlayer(player.getName())) {
		                PreparedStatement mysql = Main.connection.prepareStatement("SELECT Reports FROM `bReport` WHERE Player=?;");
		                mysql.setString(1, player.getName());
		                ResultSet set = mysql.executeQuery();
		                set.next();
		                String razones = set.getString("Reports");
		                mysql.close();
		                PreparedStatement update = Main.connection.prepareStatement("UPDATE `bReport` SET Reports=? WHERE Player=?;");
		                update.setString(1, razon + "," + razones);
		                update.setString(2, player.getName());
		                update.executeUpdate();
		                update.close();
					}else {
						PreparedStatement update = Main.connection.prepareStatement("INSERT INTO `bReport` values(?,?,?)");
						// Parameters are bound by index rather than in order: 1 is the name, 2 the
						// UUID text and 3 the reports, matching the table's column order.
						update.setString(3, razon + ", ");
						update.setString(2, player.getUniqueId() + "");
						update.setString(1, player.getName());
						update.execute();
						update.close();
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			
		}, 0, TimeUnit.MILLISECONDS);
	}
    /**
     * Same completion rule as /delreports: online names starting with the lowercased first
     * argument, or an empty set for any other argument count.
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
}
