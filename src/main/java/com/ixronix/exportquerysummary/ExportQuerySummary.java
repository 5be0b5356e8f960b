/*
 * Exports per-table changes from a MySQL database into SQL files by running the mysql and
 * mysqldump clients through the shell. sumary first asks the remote for the last id of each table
 * (GetLastID passes the reply to onGetLastIDFinish, which fills _lastIdMap). Then, for each
 * configured table, it dumps the rows whose key is above that id into <table>_insert.sql, marks
 * every row of the cache table with update type 2, and writes the exec column of the marked rows
 * into <table>_update.sql. syncFinish must follow sumary: it deletes those files and, if the
 * remote answered err 0, deletes the marked cache rows. All settings come from the SyncConfig
 * singleton.
 */
package com.ixronix.exportquerysummary;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.ixronix.abstractsummarydb.AbstractSummaryDB;
import com.ixronix.common.FunctionUtils;
import com.ixronix.common.HttpHelper;
import com.ixronix.syncconfig.SyncConfig;
import com.ixronix.syncconfig.SyncTable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ExportQuerySummary extends AbstractSummaryDB {
	
	private final static Logger logger = Logger.getLogger(ExportQuerySummary.class);
	
	/**
	 * Placeholders in order: user, database, table, key column, last id, output file.
	 * --no-create-info leaves only INSERT statements, and --insert-ignore makes a replayed row
	 * whose key already exists get skipped rather than fail.
	 */
	private final String _exportInsertFormat = "mysqldump -u %s --databases %s --tables %s --compact --skip-comments --skip-triggers --no-create-info --insert-ignore --where=\"%s > %s\"> %s";
	/**
	 * mysql prints the column name as a header line above the values; removeMatchingLines strips
	 * it afterwards.
	 */
	private final String _exportUpdateFormat = "mysql -u %s -e \"select %s from %s.%s where %s = 2;\" > %s";
	/**
	 * Marks the cache rows with type 2, so that the export below and the delete in syncFinish act
	 * on the same set of rows.
	 */
	private final String _setAllUpdating = "mysql -u %s -e \"update %s.%s set %s = 2;\"";
	/**
	 * Used by syncFinish; it removes only the rows that carry the mark set by _setAllUpdating.
	 */
	private final String _removeUpdated = "mysql -u %s -e \"delete from %s.%s where %s = 2;\"";
	
	/**
	 * Maps a table name to the last id reported by the remote. sumary fills in 0 for tables the
	 * remote did not report.
	 */
	private final Map<String, Integer> _lastIdMap = new HashMap<String, Integer>();
	
	public ExportQuerySummary(){
		
	}
	
	/**
	 * Returns true in every case; each command's outcome only shows up in the log.
	 */
	public boolean sumary(){
		File dir = new File(SyncConfig.getInstance().getExportFolder());
		if (!dir.exists()){
			logger.info("export dir not exist: " + SyncConfig.getInstance().getExportFolder());
			// mkdir creates only the final directory level.
			dir.mkdir();
		}
		
		List<SyncTable> syncTableList = SyncConfig.getInstance().getSyncTableList();
		
		// Must run before the loop because it fills _lastIdMap. The map is an instance field, so
		// if the HTTP call fails it keeps the values from an earlier run.
		GetLastID();
		
		for(int it = 0; it < syncTableList.size(); it++){
			// A table the remote did not report starts from 0, so its dump takes every row whose
			// key is above 0.
			if (!_lastIdMap.containsKey(syncTableList.get(it).getTableName()))
				_lastIdMap.put(syncTableList.get(it).getTableName(), 0);
			
			//export insert command
			String filePath = SyncConfig.getInstance().getExportFolder() + "/" + syncTableList.get(it).getTableName() + "_insert.sql";
			// Example: for table orders with key column id and last id 150, the filter becomes
			// --where="id > 150".
			String command = String.format(_exportInsertFormat, 
										   SyncConfig.getInstance().getDbUsername(),
										   SyncConfig.getInstance().getDbName(),
										   syncTableList.get(it).getTableName(),
										   syncTableList.get(it).getColumnKeyName(),
										   _lastIdMap.get(syncTableList.get(it).getTableName()),
									       filePath
										   );
			runCommand(command);
			logger.info("export to: " + filePath);
			
			//set updating = 2 for all updates
			command = String.format(_setAllUpdating, 
						   SyncConfig.getInstance().getDbUsername(),
						   SyncConfig.getInstance().getDbName(),
						   syncTableList.get(it).getCacheTableName(),
						   syncTableList.get(it).getCacheColumnUpdateTypeName()
						   );
			runCommand(command);
			
			//export update command
			filePath = SyncConfig.getInstance().getExportFolder() + "/" + syncTableList.get(it).getTableName() + "_update.sql";
			new File(filePath).delete();
			command = String.format(_exportUpdateFormat, 
											   SyncConfig.getInstance().getDbUsername(),
											   syncTableList.get(it).getCacheColumnExecName(),
											   SyncConfig.getInstance().getDbName(),
											   syncTableList.get(it).getCacheTableName(),
											   syncTableList.get(it).getCacheColumnUpdateTypeName(),
											   filePath
											   );
			runCommand(command);
			logger.info("export to: " + filePath);
			// Leaves only the exec values, one per line.
			removeMatchingLines(filePath, syncTableList.get(it).getCacheColumnExecName());
		}
		
		return true;
	}
	
	/**
	 * Runs exec through cmd or /bin/sh so that the redirections and quoting in the format strings
	 * take effect. Returns true once the process's standard output has been read to the end and
	 * logged, and false if starting or reading throws. The exit code and standard error are not
	 * inspected.
	 */
	private boolean runCommand(String exec){
		try{
			// The clients read the database password from MYSQL_PWD, so neither exec nor the log
			// carries it.
			logger.info("Exec = " + exec);
			ProcessBuilder pb = null;
			if (FunctionUtils.isWindows())
			{
				String[] arrCmd = {"cmd", "/c", exec};
				pb = new ProcessBuilder(arrCmd);
			}
			else
			{
				String[] arrCmd = {"/bin/sh", "-c", exec};
				pb = new ProcessBuilder(arrCmd);
			}
			pb.environment().put("MYSQL_PWD", SyncConfig.getInstance().getDbPassword());
			Process p = pb.start();
			
			BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			// Reading until end of stream returns only when the shell closes its output, so each
			// command has finished before the next one is started.
			while ((line = input.readLine()) != null) {
				logger.info(line);
			}
			input.close();
			return true;
		}
		catch (Exception err){
            err.printStackTrace();
            return false;
         }
	}
	
	/**
	 * Every line equal to removeLine is dropped. The file is rewritten with \n endings. Returns
	 * false on read or write errors.
	 */
	private boolean removeMatchingLines(String filePath, String removeLine){
		try {
		    String data;
		    String tempdata = "";
		    File file = new File(filePath); 
		    FileReader fr = new FileReader(file); 
		    BufferedReader br = new BufferedReader(fr);

		    while(( data = br.readLine()) != null) {
		        data.trim();
				if(!data.equals(removeLine))
				    tempdata += (data + "\n");
		    }
		    fr.close();
		    // The whole file is held in memory and then written back over the original path.
		    PrintWriter pw = new PrintWriter(filePath); 
		    pw.write(tempdata);   
		    pw.close(); 
		    return true;
		 }
		 catch(IOException e) { 
			 e.printStackTrace();
			 return false;
		 } 
	}

	public boolean initizalize(){
		return true;
	}
	
	/**
	 * Shared by syncFinish, GetLastID and onGetLastIDFinish for parsing and building JSON.
	 */
	public static Gson gson = new Gson();
	/**
	 * Export files are deleted whatever the outcome. Cache rows marked 2 are deleted only on
	 * success with a JSON reply whose err is 0; otherwise they stay and are marked again by the
	 * next sumary.
	 */
	public void syncFinish(boolean success, String response){
		List<SyncTable> syncTableList = SyncConfig.getInstance().getSyncTableList();
		
		for(int it = 0; it < syncTableList.size(); it++){
			deleteFile(SyncConfig.getInstance().getExportFolder() + "/" + syncTableList.get(it).getTableName() + "_insert.sql");
			deleteFile(SyncConfig.getInstance().getExportFolder() + "/" +  syncTableList.get(it).getTableName() + "_update.sql");
		}
		
		// A reply that is not valid JSON is logged and leaves jObj null, so no rows are deleted.
		if (success){
			JsonObject jObj = null;
			try {
				jObj = gson.fromJson(response, JsonObject.class);
			} catch (JsonSyntaxException ex) {
				logger.error("syncFinish.ex = " + ex.getMessage(), ex);
			}
			// err has to be present and equal to 0; a reply such as {"err":1}, or one without err,
			// keeps the marked rows.
			if (jObj != null && jObj.has("err") && jObj.get("err").getAsInt() == 0)
			{
				for(int it = 0; it < syncTableList.size(); it++){
					String command = String.format(_removeUpdated, 
							   SyncConfig.getInstance().getDbUsername(),
							   SyncConfig.getInstance().getDbName(),
							   syncTableList.get(it).getCacheTableName(),
							   syncTableList.get(it).getCacheColumnUpdateTypeName()
							   );
					runCommand(command);
				}
			}
				
		}		
	}
	
	private void deleteFile(String path){
		new File(path).delete();
	}
	
	/**
	 * Builds the form fields cm=get_id_list and
	 * dt={"last_id_list":[{"table_name":...,"column_name":...},...]} with one entry per configured
	 * table. It posts them to the post URL and passes the reply to onGetLastIDFinish. An
	 * IOException is logged and leaves _lastIdMap unchanged.
	 */
	public void GetLastID() {
		try {
			JsonArray arr = new JsonArray();

			JsonObject dt = new JsonObject();
			List<SyncTable> syncTableList = SyncConfig.getInstance().getSyncTableList();
			
			for(int it = 0; it < syncTableList.size(); it++){
				JsonObject item = new JsonObject();
				item.addProperty("table_name", syncTableList.get(it).getTableName());
				item.addProperty("column_name", syncTableList.get(it).getColumnKeyName());
				arr.add(item);
			}

			dt.add("last_id_list", arr);
			
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("cm", "get_id_list");
			paramMap.put("dt", gson.toJson(dt));
			
			String response = HttpHelper.sendHttpPostFormData(SyncConfig.getInstance().getPostUrl(), paramMap, 0);
			onGetLastIDFinish(response);
			
		} catch (IOException ex) {
			logger.error("GetLastID.ex = " + ex.getMessage(), ex);
		}
	}
	
	/**
	 * Returns the field itself, so callers see any later updates.
	 */
	public Map<String, Integer> getLastIdMap(){
		return _lastIdMap;
	}
	
	/**
	 * Expects {"err":0,"dt":{"last_id_list":[{"table_name":"t","last_id":42},...]}} and stores
	 * each last_id under its table name, overwriting earlier values. This includes names that are
	 * not in the configured list. Any other err leaves the map untouched.
	 */
	public void onGetLastIDFinish(String data) {
		try {
			logger.info("onGetLastIDFinish: data1 = " + data);
			
			JsonObject jsonResponse = gson.fromJson(data, JsonObject.class);
			if (jsonResponse != null && jsonResponse.isJsonObject()) {
				if (jsonResponse.has("err") && jsonResponse.get("err").getAsInt() == 0) {
					JsonObject dt = jsonResponse.get("dt").getAsJsonObject();
					if (dt.get("last_id_list").isJsonArray()) {
						JsonArray lastIdArray = dt.getAsJsonArray("last_id_list");
						for (JsonElement jele : lastIdArray) {
							JsonObject jItem = jele.getAsJsonObject();
							_lastIdMap.put(jItem.get("table_name").getAsString(), jItem.get("last_id").getAsInt());
						}
					}
				}
			}

		} catch (JsonSyntaxException ex) {
			logger.error("onGetLastIDFinish.ex = " + ex.getMessage(), ex);
		}
	}
}
