/*
 * Implements /goto, which moves the calling player to the proxy server named by its single
 * argument and requires the breport.reports.goto permission; console senders get no response. The
 * click action on report notices runs this command with the reported player's server name.
 */
package me.zalvetra.report.bungeecord;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class GotoCommand extends Command{
	public GotoCommand() {
		super("goto");
	}

	@SuppressWarnings("deprecation")
	@Override
	public void execute(CommandSender sender, String[] args) {
		if(sender instanceof ProxiedPlayer) {
			ProxiedPlayer player = (ProxiedPlayer) sender;
			if(player.hasPermission("breport.reports.goto")) {
				if(args.length == 1) {
					// Any exception thrown while looking up or connecting is reported to the
					// player as an invalid server name.
					try {
						ServerInfo sv = Main.getInstance().getProxy().getServerInfo(args[0]);
						// Compares the current server's info object with the looked-up one, so a
						// player already on that server is told so instead of being reconnected.
						if(player.getServer().getInfo() != sv) {
							player.connect(sv);
							player.sendMessage(Main.cg.getString("Goto_Connect").replace("&", "§"));
						}else {
							player.sendMessage(Main.cg.getString("Goto_Same_Server").replace("&", "§"));
						}
					}catch(Exception e) {
						player.sendMessage("§cSorry, but this server name is invalid");
					}
	            }else {
	            	player.sendMessage("§b[BReport] §cIncorrect, usage: /goto <player>");
	            }
			}else {
				player.sendMessage("§b[BReport] §cYou dont have permission to use this command!");
			}
		}
	}
}
