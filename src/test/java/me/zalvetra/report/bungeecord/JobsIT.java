/*
 * Integration tests of the report plugin's commands and events. Each test feeds StandIn scripted
 * lines: joins, player commands, console commands and tab requests. It then checks the printed
 * text and, through reports, the player's list in data_base.yml. Most tests use a fresh StandIn
 * with its own folder, while some call run twice on one StandIn so the second start sees the data
 * the first one left. The update test changes the static StandIn.latest and updateUrl, which later
 * StandIn objects read, and puts both back before it ends.
 */
package me.zalvetra.report.bungeecord;

import static me.zalvetra.report.bungeecord.StandIn.STAFF;
import static me.zalvetra.report.bungeecord.StandIn.TODAY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Each job of the plugin, run from the built jar in the stand-in proxy. */
class JobsIT {
	/**
	 * Alice holds only the report permission, so she can report but receives no staff alerts and
	 * may not use the staff commands.
	 */
	static final String ALICE = "join Alice lobby breport.command.report";
	/**
	 * Bob has no permissions and sits on survival, so a report of him names survival and the goto
	 * click points there.
	 */
	static final String BOB = "join Bob survival";

	/**
	 * Each fragment is searched on its own, so the order between fragments is not checked; tests
	 * that care about order pass one fragment spanning several lines joined by newlines.
	 */
	static void has(String out, String... parts) {
		for (String part : parts) {
			assertTrue(out.contains(part), "missing <" + part + "> in:\n" + out);
		}
	}

	@Test
	void enableCreatesTheFilesKeepsAnExistingConfigAndRegistersTheCommands() throws Exception {
		StandIn fresh = new StandIn();
		has(fresh.run(), "§a# §bBungeeCord Report", "§a# §3by @PluginAuthor §7| §31.0");
		// The default config is written to the data folder on first enable, and an empty
		// data_base.yml is created beside it.
		assertTrue(Files.readString(fresh.data("config.yml")).contains("Storege_Format"));
		assertTrue(Files.exists(fresh.data("data_base.yml")));

		// The config is written before the proxy starts; the changed usage text in the reply and
		// in the file after the run show that enabling keeps an existing config rather than
		// overwriting it.
		StandIn kept = new StandIn().config("Usage: /report", "Kept usage: /report");
		has(kept.run(ALICE, "as Alice /report"), "[Alice] §cKept usage: /report <player> <reason>");
		assertTrue(Files.readString(kept.data("config.yml")).contains("Kept usage"));
	}

	@Test
	void updateCheckComparesTheVersionThatTheApiNames() throws Exception {
		// The local HTTP server reads latest on each request, so setting it before the run decides
		// the answer; it is put back to 1.0 so later runs see the running version.
		StandIn.latest = "2.0";
		String newer = new StandIn().run();
		StandIn.latest = "1.0";
		String same = new StandIn().run();
		has(newer, "§aUpdate avaible", "Download the new version from");
		assertFalse(newer.contains("Updates no avaible"));
		has(same, "§aUpdates no avaible", "§fYour version: §a1.0");
		assertFalse(same.contains("Update avaible"));

		String url = StandIn.updateUrl;
		// Port 1 on loopback refuses the connection; because updateUrl is not null, this StandIn
		// starts no server of its own.
		StandIn.updateUrl = "http://127.0.0.1:1/";
		String failed = new StandIn().run(ALICE, "as Alice /report");
		StandIn.updateUrl = url;
		// The failed check is only logged: the plugin still enables and answers /report. updateUrl
		// is restored first so later tests reach the local server again.
		has(failed, "java.net.ConnectException", "Enabled plugin Report", "[Alice] §cUsage: /report");
	}

	@Test
	void reportAlertsStaffWithTheGotoClickAndStoresTheLine() throws Exception {
		StandIn proxy = new StandIn();
		// The last line has no "as", so the console sends it and is refused as a non-player.
		String out = proxy.run(ALICE, BOB, STAFF, "as Alice /report Bob flying hacks", "report Bob x");
		has(out, "[Alice] §aThanks, Bob has been reported to the staff.", "[Staff] §c§lNew report", "[Staff] §7Reporter: §eAlice",
				"[Staff] §7Reported: §cBob §7on §bsurvival", "[Staff] §7Reason: §fflying hacks",
				"[Staff] §a§l[Click to go to the server] (hover: §7Go to survival, where Bob is) (click: /goto survival)",
				"[CONSOLE] §b[BReport] §cCommand only for players :P");
		// Alice lacks breport.reports.receive, so only Staff gets the alert.
		assertFalse(out.contains("[Alice] §c§lNew report"));
		// The stored line keeps & colour codes and the date, and a free-text reason ends with a
		// space.
		assertEquals(List.of("&7" + TODAY + " &eAlice &7reported &cBob&7: &fflying hacks "), proxy.reports("Bob"));
	}

	@Test
	void reportRefusesAndStoresNothingWhenARuleSaysNo() throws Exception {
		StandIn proxy = new StandIn();
		// Each line hits one refusal in turn: no permission, no reason, offline target, exempt
		// target, the reporter's own name in lower case, and a second report inside the wait.
		String out = proxy.run(ALICE, BOB, "join Carl lobby", "join Mod lobby breport.command.exempt", "as Carl /report Bob x",
				"as Alice /report Bob", "as Alice /report Ghost x", "as Alice /report Mod x", "as Alice /report alice x",
				"as Alice /report Bob first", "as Alice /report Bob second");
		has(out, "[Carl] §cYou do not have permission", "[Alice] §cUsage: /report <player> <reason>", "[Alice] §cThat player is not online.",
				"[Alice] §cYou can not report Mod.", "[Alice] §cYou can not report yourself.", "[Alice] §cWait §e");
		// Only the first accepted report is stored; the refused ones and the one cut off by the
		// wait leave nothing.
		assertEquals(List.of("&7" + TODAY + " &eAlice &7reported &cBob&7: &ffirst "), proxy.reports("Bob"));
		assertEquals(List.of(), proxy.reports("Mod"));
	}

	@Test
	void restrictedReasonsStoreOnlyAnAllowedWord() throws Exception {
		StandIn proxy = new StandIn().config("Restricted-Reasons: false", "Restricted-Reasons: true");
		String out = proxy.run(ALICE, BOB, "as Alice /report Bob Flying", "as Alice /report Bob Hacks and more");
		has(out, "[Alice] §cThat reason is not allowed.", "[Alice] §aThanks, Bob has been reported");
		// With Restricted-Reasons on, "Flying" is refused, and of "Hacks and more" only "Hacks" is
		// stored, with no trailing space.
		assertEquals(List.of("&7" + TODAY + " &eAlice &7reported &cBob&7: &fHacks"), proxy.reports("Bob"));
	}

	@Test
	void reportsListsTheStoredLinesOrSaysThereAreNone() throws Exception {
		StandIn proxy = new StandIn();
		// While Bob is online, a lower-case "bob" still finds his history, and /checkreports
		// without a name answers with the /reports usage.
		String online = proxy.run(ALICE, BOB, STAFF, "as Alice /report Bob spam", "as Staff /reports bob", "as Staff /reports Nobody",
				"as Staff /checkreports", "as Alice /getreports Bob");
		has(online, "[Staff] §8§m------§r §eReports of Bob §8§m------\n[Staff] §7" + TODAY + " §eAlice §7reported §cBob§7: §fspam \n[Staff] §8§m----",
				"[Staff] §eNobody §ahas no reports.", "[Staff] §cUsage: /reports <player>", "[Alice] §b[BReport] §cYou dont have permission");

		// A second start on the same folder with Bob offline finds "Bob" but not "bob", so the
		// lookup then depends on the exact case.
		String offline = proxy.run(STAFF, "as Staff /reports Bob", "as Staff /reports bob", "reports Bob");
		has(offline, "§eReports of Bob §8", "§fspam", "[Staff] §ebob §ahas no reports.", "[CONSOLE] §b[BReport] §aConfig has been reloaded!");
	}

	@Test
	void delreportsDeletesAHistoryFromAPlayerOrTheConsole() throws Exception {
		StandIn proxy = new StandIn();
		// Staff deletes Bob's history by a lower-case name, then the console deletes Carl's twice;
		// the second delete finds none.
		String out = proxy.run(ALICE, BOB, "join Carl lobby", STAFF, "as Alice /report Bob x", "as Staff /report Carl y", "as Staff /delreports bob",
				"delreports Carl", "delreports Carl", "as Staff /delreports", "as Alice /delreports Bob");
		has(out, "[Staff] §aThe reports of §eBob §ahave been deleted.", "[CONSOLE] §aThe reports of §eCarl §ahave been deleted.",
				"[CONSOLE] §eCarl §ahas no reports.", "[Staff] §cUsage: /delreports <player>", "[Alice] §b[BReport] §cYou dont have permission");
		assertEquals(List.of(), proxy.reports("Bob"));
		assertEquals(List.of(), proxy.reports("Carl"));
	}

	@Test
	void gotoMovesThePlayerToTheNamedServer() throws Exception {
		// Staff starts on lobby, so the first /goto survival connects and the second finds him
		// already there.
		String out = new StandIn().run(STAFF, ALICE, "as Staff /goto survival", "as Staff /goto survival", "as Staff /goto nowhere",
				"as Staff /goto", "as Alice /goto survival");
		has(out, "[Staff] §aConnecting you to the server...\n[Staff] §cYou are already on that server.\n[Staff] §cSorry, but this server name is invalid",
				"[Staff] §b[BReport] §cIncorrect, usage: /goto", "[Alice] §b[BReport] §cYou dont have permission");
	}

	@Test
	void breloadRereadsTheConfigFromDisk() throws Exception {
		StandIn proxy = new StandIn();
		// The step rewrites config.yml only after enable, so the first /report still shows the old
		// usage until /breload reads the file again; Alice's /breload is refused.
		String out = proxy.run(() -> Files.writeString(proxy.data("config.yml"), Files.readString(proxy.data("config.yml")).replace("Usage: /report", "New usage: /report")),
				ALICE, "join Admin lobby breport.command.reload", "as Alice /report", "as Alice /breload", "as Admin /breload", "as Alice /report", "breload");
		has(out, "[Alice] §cUsage: /report", "[Alice] §b[BReport] §cYou dont have permission", "[Admin] §b[BReport] §aConfig has been reloaded!",
				"[Alice] §cNew usage: /report", "[CONSOLE] §b[BReport] §aConfig has been reloaded!");
		// Shows the old text was printed before the reload rather than after.
		assertTrue(out.indexOf("[Alice] §cUsage") < out.indexOf("[Admin] §b[BReport] §aConfig has been reloaded!"));
	}

	@Test
	void loginNoticeGoesToThePluginAuthorOnly() throws Exception {
		// Only the player named PluginAuthor receives the login notice; Alice's absence shows
		// nobody else gets a line.
		String out = new StandIn().run("join PluginAuthor lobby", "join Alice lobby");
		has(out, "[PluginAuthor] §aBungeeReport > §6En la version §b1.0");
		assertFalse(out.contains("[Alice]"));
	}

	@Test
	void tabCompletesOnlineNamesForTheFirstArgument() throws Exception {
		// Suggestions match online names case-insensitively and are sorted by the proxy. "b" and
		// "B" both give Bob and bella, and "s" gives Staff. A second argument gives an empty list.
		String out = new StandIn().run(STAFF, BOB, "join bella lobby", "tab Staff /report b", "tab Staff /reports B", "tab Staff /delreports s",
				"tab Staff /report Bob b");
		has(out, "[Staff] tab: Bob bella\n[Staff] tab: Bob bella\n[Staff] tab: Staff\n[Staff] tab: \n");
	}
}
