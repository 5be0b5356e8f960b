package com.ixronix.main;

import com.ixronix.syncconfig.SyncConfig;
import com.ixronix.syncconfig.SyncTable;
import com.ixronix.syncdbmanager.SyncDBManager;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Starts the service: reads the settings file (the first argument, sync.properties in the working
 * folder when none is given) into SyncConfig and starts both timers of SyncDBManager.
 */
public class Main {
	private final static Logger _logger = Logger.getLogger(Main.class);

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? args[0] : "sync.properties");
	}

	/**
	 * sync_table.1, sync_table.2, ... are read until the first missing number; each holds the
	 * SyncTable constructor's arguments, comma separated. The returned manager stops the timers.
	 */
	public static SyncDBManager start(String settingsPath) throws IOException {
		_logger.info("settings = " + settingsPath);
		Properties props = new Properties();
		try (Reader reader = new FileReader(settingsPath)) {
			props.load(reader);
		}

		SyncConfig config = SyncConfig.getInstance();
		config.setMerchantCode(props.getProperty("merchant_code"));
		config.setDbHost(props.getProperty("db_host"));
		config.setDbPort(props.getProperty("db_port"));
		config.setDbName(props.getProperty("db_name"));
		config.setDbUsername(props.getProperty("db_username"));
		config.setDbPassword(props.getProperty("db_password"));
		config.setExportFolder(props.getProperty("export_folder"));
		config.setMenuDir(props.getProperty("menu_dir"));
		config.setUploadUrl(props.getProperty("upload_url"));
		config.setPostUrl(props.getProperty("post_url"));
		config.setPostGetMenuUrl(props.getProperty("post_get_menu_url"));

		List<SyncTable> syncTableList = new ArrayList<SyncTable>();
		for (int it = 1; props.getProperty("sync_table." + it) != null; it++) {
			String[] fields = props.getProperty("sync_table." + it).split("\\s*,\\s*");
			syncTableList.add(new SyncTable(fields[0], fields[1], fields[2], fields[3], fields[4]));
		}
		config.setSyncTableList(syncTableList);

		SyncDBManager manager = new SyncDBManager();
		manager.start(Integer.parseInt(props.getProperty("sync_interval")), Integer.parseInt(props.getProperty("menu_interval")));
		return manager;
	}
}
