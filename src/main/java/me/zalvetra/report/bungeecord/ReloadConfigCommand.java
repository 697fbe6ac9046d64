/*
 * Implements /breload, which reloads config.yml and data_base.yml through Main.registerConfig.
 * Players need breport.command.reload, while console and other non-player senders reload without
 * any permission check. The reply is a fixed string rather than a config template.
 */
package me.zalvetra.report.bungeecord;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class ReloadConfigCommand extends Command{
	public ReloadConfigCommand() {
		super("breload");
	}

	@Override
	public void execute(CommandSender sender, String[] args) {
		if(sender instanceof ProxiedPlayer) {
			ProxiedPlayer player = (ProxiedPlayer) sender;
			if(player.hasPermission("breport.command.reload")) {
				Main.registerConfig();
				player.sendMessage("§b[BReport] §aConfig has been reloaded!");
			}else {
				player.sendMessage("§b[BReport] §cYou dont have permission to use this command!");
			}
		}else {
			Main.registerConfig();
			sender.sendMessage("§b[BReport] §aConfig has been reloaded!");
		}
	}
}
