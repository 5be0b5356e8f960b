/*
 * Process-wide settings holder. getInstance lazily creates one shared SyncConfig, and
 * ExportQuerySummary reads from it the database credentials, export folder, URLs and the list of
 * tables to sync. Values arrive through the setters after creation. Most strings start empty,
 * while host, port and menu dir start null. Getters and setters are not synchronized.
 */
package com.ixronix.syncconfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class SyncConfig {
	private static SyncConfig _instance = null;
	private static final Lock _createLock = new ReentrantLock();
	private final static Logger _logger = Logger.getLogger(SyncConfig.class);
	
	private String _merchantCode;
	
	private String _dbHost;
	private String _dbPort;
	
	private String _dbUsername;
	private String _dbPassword;
	
	private String _dbName;
	private String _tableName;
	
	private String _exportFolder;
	
	private String _uploadUrl;
	private String _postUrl;
	private String _postGetMenuUrl;
	private String _wsUrl;
	
	private List<SyncTable> _syncTableList;
	private String _menuDir;
	
	/**
	 * Public, so a caller can also build a separate instance that getInstance never returns.
	 */
	public SyncConfig(){
		_syncTableList = new ArrayList<SyncTable>();
		_merchantCode = "";
		_dbUsername = "";
		_dbPassword = "";
		_dbName = "";
		_tableName = "";
		_exportFolder = "";
		_uploadUrl = "";
		_postUrl = "";
		_postGetMenuUrl = "";
		_wsUrl = "";
	}
	
	/**
	 * Double-checked creation: the unlocked check skips the lock once the instance exists. The
	 * second check, under the lock, stops two threads that both saw null from each creating an
	 * instance.
	 */
	public static SyncConfig getInstance() {
		if (_instance == null) {
			_createLock.lock();

			try {
				if (_instance == null) {
					_instance = new SyncConfig();
				}
			} finally {
				_createLock.unlock();
			}
		}
		return _instance;
	}

	public String getMerchantCode() {
		return _merchantCode;
	}

	public void setMerchantCode(String _merchantCode) {
		this._merchantCode = _merchantCode;
	}

	public String getDbUsername() {
		return _dbUsername;
	}

	public void setDbUsername(String _dbUsername) {
		this._dbUsername = _dbUsername;
	}

	/**
	 * The mysql and mysqldump clients get this value in MYSQL_PWD, and JDBC connections use it.
	 */
	public String getDbPassword() {
		return _dbPassword;
	}

	public void setDbPassword(String _dbPassword) {
		this._dbPassword = _dbPassword;
	}

	public String getDbName() {
		return _dbName;
	}

	public void setDbName(String _dbName) {
		this._dbName = _dbName;
	}

	public String getTableName() {
		return _tableName;
	}

	public void setTableName(String _tableName) {
		this._tableName = _tableName;
	}

	public String getExportFolder() {
		return _exportFolder;
	}

	public void setExportFolder(String _exportFolder) {
		this._exportFolder = _exportFolder;
	}

	public String getUploadUrl() {
		return _uploadUrl;
	}

	public void setUploadUrl(String _uploadUrl) {
		this._uploadUrl = _uploadUrl;
	}

	public String getPostUrl() {
		return _postUrl;
	}

	public void setPostUrl(String _postUrl) {
		this._postUrl = _postUrl;
	}
	
	public String getPostGetMenuUrl() {
		return _postGetMenuUrl;
	}

	public void setPostGetMenuUrl(String _postGetMenuUrl) {
		this._postGetMenuUrl = _postGetMenuUrl;
	}

	public String getWsUrl() {
		return _wsUrl;
	}

	public void setWsUrl(String _wsUrl) {
		this._wsUrl = _wsUrl;
	}

	/**
	 * Returns the list itself, so a caller's changes reach every reader of the singleton.
	 */
	public List<SyncTable> getSyncTableList() {
		return _syncTableList;
	}

	/**
	 * Replaces the whole list; a null list makes the table loops in ExportQuerySummary throw on
	 * size().
	 */
	public void setSyncTableList(List<SyncTable> _syncTableList) {
		this._syncTableList = _syncTableList;
	}

	public String getDbHost() {
		return _dbHost;
	}

	public void setDbHost(String _dbhost) {
		this._dbHost = _dbhost;
	}

	public String getMenuDir() {
		return _menuDir;
	}

	public void setMenuDir(String _menuDir) {
		this._menuDir = _menuDir;
	}

	public String getDbPort() {
		return _dbPort;
	}

	public void setDbPort(String _dbPort) {
		this._dbPort = _dbPort;
	}
	
}
