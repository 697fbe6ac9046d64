package me.zalvetra.report.bungeecord;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpServer;

import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/**
 * Runs the built plugin jar (system property plugin.jar) in the stand-in proxy of stubs/, in a
 * folder of its own, the way the README's start command does, and returns what it printed.
 */
class StandIn {
	static final String STAFF = "join Staff lobby breport.command.report breport.reports.receive breport.reports.goto breport.command.checkreports breport.command.delhistory";
	static final String TODAY = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
	/** What the local update API names as the latest version of resource 50509. */
	static String latest = "1.0";
	static String updateUrl;

	final Path folder;

	StandIn() throws IOException {
		folder = Files.createTempDirectory("proxy");
		if (updateUrl == null) {
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/50509", exchange -> {
				byte[] body = latest.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
			server.start();
			updateUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		}
	}

	Path data(String name) {
		return folder.resolve("plugins/Report/" + name);
	}

	/** Writes the bundled config.yml with one text replaced, before the proxy starts. */
	StandIn config(String text, String replacement) throws IOException {
		Files.createDirectories(data(""));
		try (InputStream in = StandIn.class.getResourceAsStream("/config.yml")) {
			String config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			Files.write(data("config.yml"), config.replace(text, replacement).getBytes(StandardCharsets.UTF_8));
		}
		return this;
	}

	interface Step {
		void run() throws IOException;
	}

	String run(String... lines) throws Exception {
		return run(() -> {
		}, lines);
	}

	/**
	 * Types a first line, and once the console has answered it (the plugin is enabled by then)
	 * runs afterEnable and types the lines.
	 */
	String run(Step afterEnable, String... lines) throws Exception {
		String jar = System.getProperty("plugin.jar");
		// The jar must be loaded by the plugin class loader, as the proxy does, not from the class path.
		String classPath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
				.filter(entry -> !entry.equals(jar)).collect(Collectors.joining(File.pathSeparator));
		Process process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-Dspigot.updater.url=" + updateUrl, "-cp", classPath, "standin.StandInProxy", jar)
				.directory(folder.toFile()).redirectErrorStream(true).start();
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		StringBuilder out = new StringBuilder();
		try (OutputStream in = process.getOutputStream()) {
			in.write("ready\n".getBytes(StandardCharsets.UTF_8));
			in.flush();
			for (String line = reader.readLine(); line != null && !line.endsWith("Unknown command: ready"); line = reader.readLine()) {
				out.append(line).append('\n');
			}
			afterEnable.run();
			in.write((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
		}
		reader.lines().forEach(line -> out.append(line).append('\n'));
		process.waitFor();
		return out.toString();
	}

	List<String> reports(String player) throws IOException {
		return ConfigurationProvider.getProvider(YamlConfiguration.class).load(data("data_base.yml").toFile()).getStringList("Players." + player + ".reports");
	}
}
