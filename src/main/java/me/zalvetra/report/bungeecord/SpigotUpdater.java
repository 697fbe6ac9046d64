package me.zalvetra.report.bungeecord;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import net.md_5.bungee.api.plugin.Plugin;

/**
 * Asks Spigot's update API for the latest version of a resource. The system property
 * spigot.updater.url, when set, replaces the address before the resource id.
 */
public class SpigotUpdater {
	private Plugin plugin;
	private int resourceId;

	public SpigotUpdater(Plugin plugin, int resourceId) {
		this.plugin = plugin;
		this.resourceId = resourceId;
	}

	/**
	 * True when the version that the API names differs from the running one.
	 */
	public boolean checkForUpdates() throws Exception {
		URL url = new URL(System.getProperty("spigot.updater.url", "https://api.spigotmc.org/legacy/update.php?resource=") + resourceId);
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"))) {
			String latest = reader.readLine();
			return !plugin.getDescription().getVersion().equals(latest);
		}
	}
}
