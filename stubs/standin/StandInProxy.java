/*
 * A plain stand-in for the BungeeCord proxy, which no registry reachable here serves. It is not
 * the proxy: no network, no Minecraft protocol, no real backend servers. It copies the jars named
 * as arguments into plugins/, then detects, loads and enables them through the API's own
 * PluginManager, and reads lines from standard input until it ends:
 *   join <name> <server> [permission ...]  a player logs in on a server (PostLoginEvent)
 *   as <name> /<command> [args]            the player types a command
 *   tab <name> /<command> [args]           prints what the tab key would suggest
 *   anything else                          a console command
 * Whatever a player or the console receives is printed as "[name] text"; log lines as "[LOG] text".
 * At the end of the input the plugins are disabled. Only the members that the plugin and the
 * PluginManager call answer; the others return nothing.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInProxy extends ProxyServer {
	private final Logger logger = Logger.getLogger("StandInProxy");
	private final Map<String, ServerInfo> servers = new LinkedHashMap<>();
	private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
	private final ScheduledExecutorService executor = new ScheduledThreadPoolExecutor(1);
	private final CommandSender console = new Person("CONSOLE", null, null).as(CommandSender.class);
	private final PluginManager pluginManager;

	public StandInProxy() {
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			private final Formatter formatter = new Formatter() {
				@Override
				public String format(LogRecord record) {
					return formatMessage(record);
				}
			};

			@Override
			public void publish(LogRecord record) {
				System.out.println("[LOG] " + formatter.format(record) + (record.getThrown() == null ? "" : " " + record.getThrown()));
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		pluginManager = new PluginManager(this);
		for (String name : new String[] { "lobby", "survival" }) {
			servers.put(name, answering(ServerInfo.class, (method, args) -> method.equals("getName") ? name : null));
		}
	}

	public static void main(String[] jars) throws Exception {
		StandInProxy proxy = new StandInProxy();
		ProxyServer.setInstance(proxy);
		File folder = proxy.getPluginsFolder();
		folder.mkdirs();
		for (String jar : jars) {
			File file = new File(jar);
			Files.copy(file.toPath(), new File(folder, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		proxy.pluginManager.detectPlugins(folder);
		proxy.pluginManager.loadPlugins();
		proxy.pluginManager.enablePlugins();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			proxy.handle(line.trim());
			// What the line's tasks send is printed before the next line is read.
			proxy.executor.submit(() -> {
			}).get();
		}
		for (Plugin plugin : proxy.pluginManager.getPlugins()) {
			plugin.onDisable();
		}
		proxy.executor.shutdownNow();
	}

	private void handle(String line) {
		String[] words = line.split(" ");
		if (words[0].equals("join") && words.length >= 3) {
			Set<String> permissions = new HashSet<>(Arrays.asList(words).subList(3, words.length));
			ProxiedPlayer player = new Person(words[1], permissions, servers.get(words[2])).as(ProxiedPlayer.class);
			players.put(words[1].toLowerCase(), player);
			pluginManager.callEvent(new PostLoginEvent(player, player.getServer().getInfo(), (event, error) -> {
			}));
		} else if ((words[0].equals("as") || words[0].equals("tab")) && words.length >= 3) {
			ProxiedPlayer player = getPlayer(words[1]);
			String command = line.substring(line.indexOf('/') + 1);
			if (words[0].equals("as")) {
				pluginManager.dispatchCommand(player, command);
			} else {
				List<String> suggestions = new ArrayList<>();
				pluginManager.dispatchCommand(player, command, suggestions);
				Collections.sort(suggestions);
				System.out.println("[" + player.getName() + "] tab: " + String.join(" ", suggestions));
			}
		} else if (!line.isEmpty() && !pluginManager.dispatchCommand(console, line)) {
			System.out.println("[CONSOLE] Unknown command: " + line);
		}
	}

	/**
	 * A proxy instance of an API interface: equals and hashCode go by identity, answer gives the
	 * other members by name, and whatever it leaves null is the type's default.
	 */
	@SuppressWarnings("unchecked")
	static <T> T answering(Class<T> type, BiFunction<String, Object[], Object> answer) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (self, method, args) -> {
			Object value = method.getName().equals("equals") ? (Object) (self == args[0])
					: method.getName().equals("hashCode") ? System.identityHashCode(self)
					: answer.apply(method.getName(), args);
			Class<?> returns = method.getReturnType();
			return value == null && returns.isPrimitive() && returns != void.class ? Array.get(Array.newInstance(returns, 1), 0) : value;
		});
	}

	/** A player, or the console when permissions is null (it holds them all). */
	static class Person {
		private final String name;
		private final Set<String> permissions;
		private ServerInfo server;

		Person(String name, Set<String> permissions, ServerInfo server) {
			this.name = name;
			this.permissions = permissions;
			this.server = server;
		}

		<T> T as(Class<T> type) {
			return answering(type, this::answer);
		}

		private Object answer(String method, Object[] args) {
			switch (method) {
			case "getName":
				return name;
			case "getUniqueId":
				return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
			case "hasPermission":
				return permissions == null || permissions.contains(args[0]);
			case "getServer":
				return answering(Server.class, (m, a) -> m.equals("getInfo") ? server : null);
			case "connect":
				server = Objects.requireNonNull((ServerInfo) args[0]);
				return null;
			case "sendMessage":
			case "sendMessages":
				Object message = args[args.length - 1];
				for (Object part : message instanceof Object[] ? (Object[]) message : new Object[] { message }) {
					System.out.println("[" + name + "] " + (part instanceof BaseComponent ? describe((BaseComponent) part) : part));
				}
				return null;
			default:
				return null;
			}
		}

		/** A component's text, with its hover text and click command visible. */
		private static String describe(BaseComponent component) {
			String text = component.toPlainText();
			if (component.getHoverEvent() != null) {
				for (Content content : component.getHoverEvent().getContents()) {
					Object value = ((Text) content).getValue();
					text += " (hover: " + (value instanceof BaseComponent[] ? BaseComponent.toPlainText((BaseComponent[]) value) : value) + ")";
				}
			}
			if (component.getClickEvent() != null) {
				text += " (click: " + component.getClickEvent().getValue() + ")";
			}
			return text;
		}
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public String getVersion() {
		return null;
	}

	@Override
	public String getTranslation(String name, Object... args) {
		return null;
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public Collection<ProxiedPlayer> getPlayers() {
		return players.values();
	}

	@Override
	public ProxiedPlayer getPlayer(String name) {
		return players.get(name.toLowerCase());
	}

	/**
	 * Always null in this stub, while BungeeCord returns the online player with that unique id.
	 */
	@Override
	public ProxiedPlayer getPlayer(UUID uuid) {
		return null;
	}

	/**
	 * Null in this stub, where BungeeCord returns the map of configured servers.
	 */
	@Override
	public Map<String, ServerInfo> getServers() {
		return null;
	}

	@Override
	public ServerInfo getServerInfo(String name) {
		return servers.get(name);
	}

	@Override
	public PluginManager getPluginManager() {
		return pluginManager;
	}

	@Override
	public ConfigurationAdapter getConfigurationAdapter() {
		return null;
	}

	@Override
	public void setConfigurationAdapter(ConfigurationAdapter adapter) {
	}

	@Override
	public ReconnectHandler getReconnectHandler() {
		return null;
	}

	@Override
	public void setReconnectHandler(ReconnectHandler handler) {
	}

	/**
	 * Does nothing in this stub, whereas BungeeCord shuts the proxy down.
	 */
	@Override
	public void stop() {
	}

	@Override
	public void stop(String reason) {
	}

	@Override
	public void registerChannel(String channel) {
	}

	@Override
	public void unregisterChannel(String channel) {
	}

	@Override
	public Collection<String> getChannels() {
		return null;
	}

	@Override
	public String getGameVersion() {
		return null;
	}

	@Override
	public int getProtocolVersion() {
		return 0;
	}

	@Override
	public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
		return null;
	}

	@Override
	public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
		return null;
	}

	@Override
	public CommandSender getConsole() {
		return console;
	}

	@Override
	public File getPluginsFolder() {
		return new File("plugins");
	}

	@Override
	public TaskScheduler getScheduler() {
		// Only the four-argument schedule, a delayed one-shot task, is run on the single-thread
		// executor. Every call returns null, and runAsync and repeating schedules are ignored,
		// whereas BungeeCord runs them all and returns a ScheduledTask.
		return answering(TaskScheduler.class, (method, args) -> {
			if (method.equals("schedule") && args.length == 4) {
				executor.schedule((Runnable) args[1], (Long) args[2], (TimeUnit) args[3]);
			}
			return null;
		});
	}

	/**
	 * Always 0 in this stub even with players joined; BungeeCord returns how many are online.
	 */
	@Override
	public int getOnlineCount() {
		return 0;
	}

	/**
	 * The broadcast methods do nothing in this stub; BungeeCord sends the message to every online
	 * player.
	 */
	@Override
	public void broadcast(String message) {
	}

	@Override
	public void broadcast(BaseComponent... message) {
	}

	@Override
	public void broadcast(BaseComponent message) {
	}

	@Override
	public Collection<String> getDisabledCommands() {
		return Collections.emptySet();
	}

	@Override
	public ProxyConfig getConfig() {
		return answering(ProxyConfig.class, (method, args) -> null);
	}

	/**
	 * Null in this stub; BungeeCord returns the online players whose names match.
	 */
	@Override
	public Collection<ProxiedPlayer> matchPlayer(String name) {
		return null;
	}

	@Override
	public Title createTitle() {
		return null;
	}

	@Override
	public Unsafe unsafe() {
		return null;
	}
}
