/*
 * Exercises SyncMenu.processSyncMenu against a TestRemote serving the menu built by menu(). The
 * first test checks that categories and items land, and that an item whose category matches none
 * gets category_id -1. It also checks that a second poll with the same last_update returns false
 * and leaves local edits alone. The second test checks that a menu with a duplicate item id loads
 * no items and is loaded on the next poll.
 */
package com.ixronix.syncmenu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixronix.TestDb;
import com.ixronix.TestRemote;
import com.ixronix.syncconfig.SyncConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SyncMenuTest {
	/** Two categories, an item in each and one whose category is unknown. */
	private static String menu(String lastUpdate) {
		// %1$d reuses the item id for item_code, so item 10 gets code C10.
		String item = "{\"item_id\":%d,\"item_name\":\"%s\",\"item_code\":\"C%1$d\",\"price\":12.5,\"category_name\":\"%s\","
				+ "\"img_path\":\"\",\"img_crc\":\"\",\"description\":\"d\",\"inventory\":5,\"status\":1,\"barcode\":\"b\","
				+ "\"modified_by\":\"m\",\"modified_date_time\":\"2026-12-01 10:00:00\",\"order\":1,\"promotion_id\":0,\"cate_mask\":0}";
		return "{\"err\":0,\"dt\":{\"last_update\":\"" + lastUpdate + "\",\"categories\":["
				+ "{\"category_id\":1,\"category_name\":\"Drinks\",\"order\":1,\"status\":1,\"category_value\":0},"
				+ "{\"category_id\":2,\"category_name\":\"Mom's Food\",\"order\":2,\"status\":1,\"category_value\":0}],\"items\":["
				+ String.format(item, 10, "Tea", "Drinks") + "," + String.format(item, 11, "Mom's Pie", "Mom's Food") + ","
				+ String.format(item, 12, "Lost", "Gone") + "]}}";
	}

	/** Run in a folder with a space in its name, under a locale writing decimal commas. */
	@Test
	void menuLandsOnceAndAnUnchangedLastUpdateChangesNothing(@TempDir Path dir) throws Exception {
		TestDb.create("synctest_menu");
		// A space in the folder name and a German default locale, which writes 12,50, must not
		// break the load; price still has to read 12.50.
		SyncConfig.getInstance().setMenuDir(Files.createDirectory(dir.resolve("menu dir")).toString());
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try (TestRemote remote = new TestRemote()) {
			remote.menuReply = menu("100");
			SyncMenu syncMenu = new SyncMenu();
			assertTrue(syncMenu.processSyncMenu(remote.url()));
			assertEquals("1|Drinks\n2|Mom's Food\n", TestDb.sql("select category_id, category_name from category order by 1"));
			assertEquals("10|Tea|1|12.50\n11|Mom's Pie|2|12.50\n12|Lost|-1|12.50\n",
					TestDb.sql("select item_id, item_name, category_id, price from item order by 1"));

			TestDb.sql("update item set inventory = 99");
			// With last_update still 100 nothing is reloaded, so the inventory of 99 set just
			// before survives.
			assertFalse(syncMenu.processSyncMenu(remote.url()));
			assertEquals("99\n99\n99\n", TestDb.sql("select inventory from item"));
			assertTrue(remote.bodies.get(0).contains("cm=getlist"));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	void aMenuThatFailsToLoadIsLoadedOnTheNextPoll(@TempDir Path dir) throws Exception {
		TestDb.create("synctest_menu");
		SyncConfig.getInstance().setMenuDir(dir.toString());
		try (TestRemote remote = new TestRemote()) {
			// Changing item 11 to id 10 gives two items with one id, and the assertion expects no
			// item rows afterwards.
			remote.menuReply = menu("100").replace("\"item_id\":11", "\"item_id\":10");
			SyncMenu syncMenu = new SyncMenu();
			assertTrue(syncMenu.processSyncMenu(remote.url()));
			assertEquals("0\n", TestDb.sql("select count(*) from item"));

			remote.menuReply = menu("100");
			// Even with last_update unchanged, this poll must return true and load all three
			// items.
			assertTrue(syncMenu.processSyncMenu(remote.url()));
			assertEquals("3\n", TestDb.sql("select count(*) from item"));
		}
	}
}
