/*
 * Lists the stored reports for one player to a staff member through the "reports" proxy command.
 * Data comes from MySQL when Main reports it enabled, otherwise from the string lists under
 * "Players.<name>.reports" in Main.db. Header and footer lines come from Main.cg, with '&' color
 * codes converted and %player% filled in. When the console runs the command, it reloads the config
 * instead. Tab completion offers the names of online players.
 */
package me.zalvetra.report.bungeecord;

import com.google.common.collect.ImmutableSet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;

public class ReportsCheck
extends Command
implements TabExecutor {
    /**
     * Registers the command as "reports" with the aliases checkreports and getreports; the empty
     * second argument goes to Command as its permission, and the real check happens inside
     * execute.
     */
    public ReportsCheck() {
        super("reports", "", new String[]{"checkreports", "getreports"});
    }

    public void execute(CommandSender sender, String[] args) {
        if (sender instanceof ProxiedPlayer) {
            final ProxiedPlayer p = (ProxiedPlayer)sender;
            if (p.hasPermission("breport.command.checkreports")) {
                // Exactly one argument, the target name, is accepted; any other count shows the
                // configured usage text.
                if (args.length == 1) {
                    final ProxiedPlayer player = Main.instance.getProxy().getPlayer(args[0]);
                    if (player != null) {
                        String player1 = player.getName();
                        // With MySQL enabled the lookup runs later on the scheduler, so execute
                        // returns before any report lines are sent.
                        if (Main.getInstance().MySQL()) {
                            this.getFromMYSQL(player, p);
                        } else {
                            if (Main.db.contains("Players." + player1) || Main.getInstance().MySQL()) {
                                List<String> reports = Main.db.getStringList("Players." + player1 + ".reports");
                                // Replacing '&' with the section sign turns config color codes
                                // into Minecraft formatting, and %player% takes the resolved
                                // online name.
                                p.sendMessage(Main.cg.getString("GetReports.Header").replace("&", "\u00a7").replace("%player%", player1));
                                for (String razones : reports) {
                                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', razones));
                                }
                                p.sendMessage(Main.cg.getString("GetReports.Footer").replace("&", "\u00a7").replace("%player%", player1));
                                return;
                            }
                            p.sendMessage(Main.cg.getString("Reports_Empty").replace("&", "\u00a7").replace("%player%", player1));
                        }
                    } else {
                        // For an offline target the raw argument is the key, and only Main.db is
                        // read, even when MySQL is enabled.
                        String player1 = args[0];
                        if (Main.db.contains("Players." + player1)) {
                            List<String> reports = Main.db.getStringList("Players." + player1 + ".reports");
                            p.sendMessage(Main.cg.getString("GetReports.Header").replace("&", "\u00a7").replace("%player%", player1));
                            for (String razones : reports) {
                                p.sendMessage(ChatColor.translateAlternateColorCodes('&', razones));
                            }
                            p.sendMessage(Main.cg.getString("GetReports.Footer").replace("&", "\u00a7").replace("%player%", player1));
                            return;
                        }
                        p.sendMessage(Main.cg.getString("Reports_Empty").replace("&", "\u00a7").replace("%player%", player1));
                    }
                } else {
                    p.sendMessage(Main.cg.getString("GetReports.Usage").replace("&", "\u00a7"));
                }
            } else {
                p.sendMessage("\u00a7b[BReport] \u00a7cYou dont have permission to use this command!");
            }
        } else {
            // A non-player sender, such as the console, gets no report listing; the command
            // reloads the config instead.
            Main.registerConfig();
            sender.sendMessage("\u00a7b[BReport] \u00a7aConfig has been reloaded!");
        }
    }

    private void getFromMYSQL(final ProxiedPlayer player, final ProxiedPlayer staff) {
        // This existence check runs synchronously on the calling thread, so an unknown player gets
        // the empty message without scheduling a query.
        if (!MYSQL.MYSQLContainsPlayer(player.getName())) {
            staff.sendMessage(Main.cg.getString("Reports_Empty").replace("&", "\u00a7").replace("%player%", player.getName()));
            return;
        }
        // A zero-delay scheduled task moves the blocking SQL query off the thread that runs the
        // command.
        Main.getInstance().getProxy().getScheduler().schedule(Main.getInstance(), new Runnable(){

            @Override
            public void run() {
                try {
                    PreparedStatement mysql = Main.connection.prepareStatement("SELECT Reports FROM `bReport` WHERE Player=?;");
                    mysql.setString(1, player.getName());
                    ResultSet set = mysql.executeQuery();
                    set.next();
                    String razones = set.getString("Reports");
                    mysql.close();
                    // One Reports column holds all reasons joined by commas, so "Spam,Hacking"
                    // becomes two chat lines, each with its '&' codes translated.
                    String[] msg = razones.split(",");
                    staff.sendMessage(Main.cg.getString("GetReports.Header").replace("&", "\u00a7").replace("%player%", player.getName()));
                    for (String m : msg) {
                        staff.sendMessage(ChatColor.translateAlternateColorCodes('&', m));
                    }
                    staff.sendMessage(Main.cg.getString("GetReports.Footer").replace("&", "\u00a7").replace("%player%", player.getName()));
                }
                catch (Exception exception) {
                    // Any SQL or lookup failure is only printed, and the staff member then gets no
                    // message at all.
                    exception.printStackTrace();
                }
            }
        }, 0, TimeUnit.MILLISECONDS);
    }

    @Override
    public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
        // Only the first argument is completed, and any other position gets an empty set.
        if (args.length != 1) {
            return ImmutableSet.of();
        }
        Set<String> matches = new HashSet<String>();
        if (args.length == 1) {
            // The match is a case-insensitive prefix test, so "ste" matches "Steve". Results keep
            // the original casing, and because they are held in a HashSet, their order is not
            // fixed.
            String search = args[0].toLowerCase();
            for (ProxiedPlayer player : Main.instance.getProxy().getPlayers()) {
                if (!player.getName().toLowerCase().startsWith(search)) continue;
                matches.add(player.getName());
            }
            return matches;
        }
        return matches;
    }
}
