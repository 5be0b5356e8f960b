/*
 * Describes one table to sync. The source table and its key column feed the mysqldump filter "key
 * > last id". The cache table's exec column is exported to the update file, and ExportQuerySummary
 * sets its update-type column to 2 to mark rows for export and later deletion.
 */
package com.ixronix.syncconfig;

public class SyncTable{
	private String tableName;
	private String columnKeyName;
	private String cacheTableName;
	private String cacheColumnExecName;
	private String cacheColumnUpdateTypeName;
	
	public String getTableName() {
		return tableName;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	public String getColumnKeyName() {
		return columnKeyName;
	}
	public void setColumnKeyName(String columnKeyName) {
		this.columnKeyName = columnKeyName;
	}
	public String getCacheTableName() {
		return cacheTableName;
	}
	public void setCacheTableName(String cacheTableName) {
		this.cacheTableName = cacheTableName;
	}
	public String getCacheColumnExecName() {
		return cacheColumnExecName;
	}
	public void setCacheColumnExecName(String cacheColumnExecName) {
		this.cacheColumnExecName = cacheColumnExecName;
	}
	public String getCacheColumnUpdateTypeName() {
		return cacheColumnUpdateTypeName;
	}
	public void setCacheColumnUpdateTypeName(String cacheColumnUpdateTypeName) {
		this.cacheColumnUpdateTypeName = cacheColumnUpdateTypeName;
	}
	/**
	 * Arguments follow field order.
	 */
	public SyncTable(String tableName, String columnKeyName,
			String cacheTableName, String cacheColumnExecName, String cacheColumnUpdateTypeName) {
		// No argument is checked; a null field shows up as the text "null" in the commands that
		// String.format builds.
		super();
		this.tableName = tableName;
		this.columnKeyName = columnKeyName;
		this.cacheTableName = cacheTableName;
		this.cacheColumnExecName = cacheColumnExecName;
		this.cacheColumnUpdateTypeName = cacheColumnUpdateTypeName;
	}
	
	
}
