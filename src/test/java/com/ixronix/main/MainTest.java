/*
 * Runs the service end to end through Main.start against a fresh database and a TestRemote.
 * syncRound waits for a menu poll and a finished data round, stops the manager, and checks that no
 * timer keeps sending. The tests then read what the remote received and what is left in
 * orders_cache. They cover a partial insert set, an empty last_id_list, a rejected upload and an
 * HTTP 500.
 */
package com.ixronix.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixronix.TestDb;
import com.ixronix.TestRemote;
import com.ixronix.syncdbmanager.SyncDBManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {
	/**
	 * The reply to cm=get_id_list saying the remote holds orders up to id 2. With it, the test
	 * expects only the row with id 3 in the insert file.
	 */
	private static final String LAST_ID_2 = "{\"err\":0,\"dt\":{\"last_id_list\":[{\"table_name\":\"orders\",\"last_id\":2}]}}";

	@TempDir
	Path dir;

	/** Starts the service from a settings file, waits for one data sync round to end, then stops it. */
	private TestRemote syncRound(String idReply, int status, String uploadReply) throws Exception {
		TestDb.create("synctest_sync");
		TestDb.sql("insert into orders (id, item_id, quantity, total) values (1, 10, 1, 2.50), (2, 11, 2, 5.00), (3, 12, 3, 7.50)");
		TestDb.sql("insert into orders_cache (exec_sql) values ('UPDATE orders SET quantity = 9 WHERE id = 1;'), ('DELETE FROM orders WHERE id = 0;')");
		TestRemote remote = new TestRemote();
		remote.idReply = idReply;
		remote.status = status;
		remote.uploadReply = uploadReply;
		// sync_table.1 holds the five comma-separated SyncTable arguments that Main.start splits,
		// naming the orders table, its id column, the cache table and that table's two columns.
		Path settings = Files.writeString(dir.resolve("test.properties"), "merchant_code=M9\ndb_host=localhost\ndb_port=3306\n"
				+ "db_name=synctest_sync\ndb_username=" + TestDb.USER + "\ndb_password=" + TestDb.PASSWORD + "\n"
				+ "export_folder=" + dir.resolve("export") + "\nmenu_dir=" + dir + "\nupload_url=" + remote.url() + "upload\n"
				+ "post_url=" + remote.url() + "post\npost_get_menu_url=" + remote.url() + "menu\n"
				+ "sync_interval=600000\nmenu_interval=200\nsync_table.1=orders, id, orders_cache, exec_sql, update_type\n");
		SyncDBManager manager = Main.start(settings.toString());
		try {
			waitFor(() -> remote.bodies.stream().anyMatch(body -> body.contains("cm=getlist")));
			// A round counts as done once the dt part has been uploaded and both export files are
			// gone from the export folder.
			waitFor(() -> remote.part("dt") != null && !Files.exists(dir.resolve("export/orders_insert.sql"))
					&& !Files.exists(dir.resolve("export/orders_update.sql")));
		} finally {
			manager.stop();
		}
		// The first pause lets any request already under way arrive. The count must then stay the
		// same for 600 ms, three times the 200 ms menu interval.
		Thread.sleep(300);
		int requests = remote.bodies.size();
		Thread.sleep(600);
		remote.close();
		assertEquals(requests, remote.bodies.size(), "a timer still runs after stop");
		assertEquals("{\"merchant_code\":\"M9\"}", remote.part("dt"));
		return remote;
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 300 times at 100 ms, about 30 seconds, then asserts the condition so that a
		// timeout fails the test.
		for (int it = 0; it < 300 && !condition.getAsBoolean(); it++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}

	@Test
	void startRunsADataSyncRoundAndDropsTheSentCacheRows() throws Exception {
		TestRemote remote = syncRound(LAST_ID_2, 200, "{\"err\":0}");
		String inserts = remote.part("file_orders_insert");
		assertTrue(inserts.contains("INSERT IGNORE INTO `orders` VALUES") && inserts.contains("(3,12,3,7.50)"), inserts);
		assertFalse(inserts.contains("(1,") || inserts.contains("(2,"), inserts);
		assertEquals("UPDATE orders SET quantity = 9 WHERE id = 1;\nDELETE FROM orders WHERE id = 0;\n", remote.part("file_orders_update"));
		assertEquals("0\n", TestDb.sql("select count(*) from orders_cache"));
	}

	@Test
	void aTableTheRemoteDoesNotReportIsSentWhole() throws Exception {
		TestRemote remote = syncRound("{\"err\":0,\"dt\":{\"last_id_list\":[]}}", 200, "{\"err\":0}");
		assertTrue(remote.part("file_orders_insert").contains("(1,10,1,2.50)"));
	}

	@Test
	void aReplyWithAnErrorOrAFailedUploadKeepsTheCacheRowsButNotTheFiles() throws Exception {
		syncRound(LAST_ID_2, 200, "{\"err\":1,\"msg\":\"failed\"}");
		// After the rejected upload, and again after the HTTP 500 on a freshly made database, both
		// cache rows must still be there, with update_type no lower than 2.
		assertEquals("2|2\n", TestDb.sql("select count(*), min(update_type) from orders_cache"));
		syncRound(LAST_ID_2, 500, "{\"err\":0}");
		assertEquals("2|2\n", TestDb.sql("select count(*), min(update_type) from orders_cache"));
	}
}
