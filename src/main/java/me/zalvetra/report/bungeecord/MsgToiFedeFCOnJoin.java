/*
 * Listens for completed proxy logins. When the joining player's name equals one fixed string, it
 * sends that player four chat lines that include the plugin version from its description; other
 * players get nothing.
 */
package me.zalvetra.report.bungeecord;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class MsgToiFedeFCOnJoin implements Listener{
	@SuppressWarnings("deprecation")
	@EventHandler
	public void onJoin(final PostLoginEvent e) {
		ProxiedPlayer player = e.getPlayer();
		if(player.getName().equals("PluginAuthor")) {
			player.sendMessage("");
			player.sendMessage("§aBungeeReport > §eEste servidor esta usando tu plugin de Reportes (BungeeCord)");
			player.sendMessage("§aBungeeReport > §6En la version §b" + Main.getInstance().getDescription().getVersion());
			player.sendMessage("");
		}
	}	
}
