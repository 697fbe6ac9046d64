/*
 * Runs the report, list and delete commands with the MySQL store switched on and reads the bReport
 * table directly over JDBC. The table is dropped first, so the test starts from an empty one.
 * Three runs on one StandIn folder check storing, listing, deleting by a player and deleting by
 * the console. It also checks that data_base.yml gets nothing.
 */
package me.zalvetra.report.bungeecord;

import static me.zalvetra.report.bungeecord.JobsIT.ALICE;
import static me.zalvetra.report.bungeecord.JobsIT.BOB;
import static me.zalvetra.report.bungeecord.JobsIT.has;
import static me.zalvetra.report.bungeecord.StandIn.STAFF;
import static me.zalvetra.report.bungeecord.StandIn.TODAY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/**
 * The MySQL store against the local MariaDB server that .ci/run starts, with the database and
 * user that the bundled config.yml names.
 */
class MySQLStoreIT {
	@Test
	void reportsGoToTheBReportTableAndAreListedAndDeletedThere() throws Exception {
		try (Connection db = DriverManager.getConnection("jdbc:mysql://localhost:3306/breport", "breport", "breport");
				Statement sql = db.createStatement()) {
			sql.executeUpdate("DROP TABLE IF EXISTS bReport");
			// Turning ENABLED on in the config is what switches storage from data_base.yml to the
			// database.
			StandIn proxy = new StandIn().config("ENABLED: false", "ENABLED: true");
			String out = proxy.run(ALICE, BOB, STAFF, "as Alice /report Bob first", "as Staff /report Bob second", "as Staff /reports Bob");
			ResultSet row = sql.executeQuery("SELECT * FROM bReport");
			row.next();
			assertEquals("Bob", row.getString("Player"));
			String older = "&7" + TODAY + " &eAlice &7reported &cBob&7: &ffirst ";
			String newer = "&7" + TODAY + " &eStaff &7reported &cBob&7: &fsecond ";
			// A player has one row, and the newest report comes first in the stored text, which is
			// joined exactly as shown.
			assertEquals(newer + "," + older + ", ", row.getString("Reports"));
			assertFalse(row.next());
			has(out, "§b[bReport] §aConnected with MySQL", "§eReports of Bob §8", "[Staff] " + newer.replace('&', '§') + "\n[Staff] " + older.replace('&', '§'));
			assertFalse(Files.readString(proxy.data("data_base.yml")).contains("Bob"));

			// A restart on the same folder reads the table; a second delete and a listing both
			// find nothing.
			has(proxy.run(STAFF, BOB, "as Staff /delreports Bob", "as Staff /delreports Bob", "as Staff /reports Bob"),
					"[Staff] §aThe reports of §eBob §ahave been deleted.\n[Staff] §eBob §ahas no reports.\n[Staff] §eBob §ahas no reports.");
			assertFalse(sql.executeQuery("SELECT * FROM bReport").next());

			// A console delete right after a new report also empties the table.
			has(proxy.run(ALICE, BOB, "as Alice /report Bob third", "delreports Bob"), "[CONSOLE] §aThe reports of §eBob §ahave been deleted.");
			assertFalse(sql.executeQuery("SELECT * FROM bReport").next());
		}
	}
}
