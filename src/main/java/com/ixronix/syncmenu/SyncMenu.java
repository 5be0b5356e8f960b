/*
 * Polls a remote menu service for the merchant's items and categories and, when the service
 * reports a new last_update marker, replaces the local category and item tables with that data.
 * Each table is emptied with TRUNCATE. Its rows are then written as one multi-row INSERT into a
 * .sql file in the menu folder, and the file is fed to the mysql command-line client, after which
 * the file is deleted. Categories load before items because each item's category_id is looked up
 * by name in the newly loaded category table. The last marker seen is kept in a static field that
 * all instances share.
 */
package com.ixronix.syncmenu;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixronix.common.HttpHelper;
import com.ixronix.database.MySqlFactory;
import com.ixronix.syncconfig.SyncConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SyncMenu {
	private Gson gson ; 
	/**
	 * Static, so every SyncMenu shares it, and each constructor call clears it, so the next poll
	 * reloads both tables whenever the service's last_update is non-empty.
	 */
	private static String oldState; 
    /**
     * These four values are read from SyncConfig once, when the instance is constructed.
     */
    private String exportFolder = SyncConfig.getInstance().getMenuDir();
    private String userName = SyncConfig.getInstance().getDbUsername();
    private String passWord = SyncConfig.getInstance().getDbPassword();
    private String dbName = SyncConfig.getInstance().getDbName() ; 

	public SyncMenu()
	{
		gson = new Gson() ; 
		oldState = "";
	}
	
	/**
	 * Returns false only when last_update matches the stored marker. It returns true on every
	 * other path that returns: a non-zero err, a reply without an err field, a failed truncate or
	 * script, or a completed reload.
	 */
	public boolean processSyncMenu(String Url) throws IOException
	{
        Map<String, String> paramMap = new HashMap<>(); 
        paramMap.put("cm", "getlist"); 
        // The dt value is a JSON string built by concatenation, for example {"merchant_code":
        // "M01"} for merchant code M01.
        paramMap.put("dt", "{\"merchant_code\": \""+SyncConfig.getInstance().getMerchantCode()+"\"}"); 
        String response = HttpHelper.sendHttpPostFormData(Url, paramMap, 0) ; 

        JsonObject jsonResponse = gson.fromJson(response,JsonObject.class) ; 
        if (jsonResponse != null && jsonResponse.has("err")) {
            
            if (jsonResponse.get("err").getAsInt() == 0) {

                // With err 0 the reply must carry a dt object holding a last_update string and the
                // categories and items arrays that the exporters read.
                JsonObject dt = jsonResponse.get("dt").getAsJsonObject() ; 

                if(oldState != null && oldState.equals(dt.get("last_update").getAsString()) == false)
                {
                    // category
                    if (this.TruncateTable("category") != 0)
                        return true;
                    // The table has already been emptied, so if this export or its script fails,
                    // category stays empty until a later poll repeats the whole block.
                    ExportCategoryToFile(dt);
                    if (!runScript(exportFolder+"/category.sql"))
                        return true;

                    //item
                    if (this.TruncateTable("item") != 0)
                        return true;
                    // Runs after category.sql has loaded, so getCategoryID sees the new category
                    // rows; each item costs one database query.
                    ExportItemToFile(dt);
                    if (!runScript(exportFolder+"/item.sql"))
                        return true;

                    System.out.println("Item and category have been updated to lasted version!");

                    // The marker moves only after both tables have been rewritten, so a failed
                    // step or an exception earlier in the block makes the next poll retry.
                    oldState = dt.get("last_update").getAsString(); 	
                }
                else
                {
                    System.out.println("There no update available for item and category!");
                    return false ; 
                }
            }
        }
    	return true ; 
	}


	//xoa table
	private int TruncateTable(String tableName)
	{
		Connection connection = null ; 
        Statement stmt = null;

        // Returns 0 once TRUNCATE runs without an SQLException and -1 otherwise; the statement and
        // connection are closed in finally on both paths. Callers pass only the fixed names
        // category and item.
        int ret = -1 ; 

        try {

            connection = MySqlFactory.getConnection() ; 
            stmt =  connection.createStatement() ; 
            stmt.execute("TRUNCATE " + tableName) ; 
            ResultSet result = stmt.getResultSet() ; 
            MySqlFactory.safeClose(result) ; 
            return 0 ; 
        } catch (SQLException ex) {
            ex.printStackTrace() ; 
        } finally {

            MySqlFactory.safeClose(stmt) ; 
            MySqlFactory.safeClose(connection) ; 

        }

		return ret ;
	}

	// escapes a value for use inside a single-quoted MySQL string literal
	private static String escapeSql(String value)
	{
		// For example, Joe's becomes Joe''s, and a single backslash becomes two, so a quote inside
		// the value does not close the literal.
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	private void ExportItemToFile(JsonObject dt) throws IOException
	{
        String querry = "INSERT INTO `item` (`item_id`,`item_name`,`item_code`,`price`,`category_id`,`img_path`,`img_crc`,`description`,`inventory`, `status`,`barcode`,`modified_by`,`modified_date_time`,`order`,`promotion_id`,`cate_mask`) VALUES";
        // Each item adds one tuple ending in a comma. %f writes six decimals with a point, so 12.5
        // becomes 12.500000.
        String body = "(%d,'%s','%s',%f,%d,'%s','%s','%s',%d,%d,'%s','%s','%s',%d,%d,%d),";
        
        JsonArray itemsArr = dt.getAsJsonArray("items");
        
        for(JsonElement jele : itemsArr)
        {
            JsonObject item = jele.getAsJsonObject() ; 
            // Yields -1 when no category has that name or the lookup fails, and that -1 is then
            // written as the item's category_id.
            int category_id = getCategoryID(item.get("category_name").getAsString());
            String querryBody = String.format(Locale.ROOT, body,
            								item.get("item_id").getAsInt(),
											escapeSql(item.get("item_name").getAsString()),
											escapeSql(item.get("item_code").getAsString()),
											item.get("price").getAsFloat(),
											category_id,
											escapeSql(item.get("img_path").getAsString()),
											escapeSql(item.get("img_crc").getAsString()),
											escapeSql(item.get("description").getAsString()),
											item.get("inventory").getAsInt(),		
											item.get("status").getAsInt(),
											escapeSql(item.get("barcode").getAsString()),
											escapeSql(item.get("modified_by").getAsString()),
											escapeSql(item.get("modified_date_time").getAsString()),
											item.get("order").getAsInt(),
											item.get("promotion_id").getAsInt(),
											item.get("cate_mask").getAsInt()
            								);

            querry +=querryBody ; 
        }
        // Replaces the comma after the last tuple with the statement terminator; no items, no
        // statement.
        querry = itemsArr.size() == 0 ? "" : querry.substring(0,querry.length()-1)+";";
        
        // With no items an empty file is still written, and runScript then feeds mysql an empty
        // input. The writer appends, and runScript deletes the file after running it.
        File file = new File(exportFolder+"/item.sql");
        
        if (!file.exists()) {
		    file.createNewFile();
		}

		FileWriter fw = new FileWriter(file,true);
		fw.append(querry);
		fw.close();
	}

	private void ExportCategoryToFile(JsonObject dt) throws FileNotFoundException, IOException
	{
		String querry = "INSERT INTO `category` (`category_id`,`category_name`,`order`,`status`,`category_value`) VALUES ";
        String body = "(%d,'%s',%d,%d,%d),";
        
        JsonArray categoriesArr = dt.getAsJsonArray("categories");
        
        for(JsonElement jele : categoriesArr)
        {
            JsonObject category = jele.getAsJsonObject() ; 
            String querryBody = String.format(body,
            								category.get("category_id").getAsInt(),
											escapeSql(category.get("category_name").getAsString()),
											category.get("order").getAsInt(),
											category.get("status").getAsInt(),
											category.get("category_value").getAsInt()
            								);

            querry +=querryBody ; 
        }

        // Example: two categories give VALUES (1,'Drinks',1,1,0),(2,'Food',2,1,0); once the last
        // comma is replaced by a semicolon.
        querry = categoriesArr.size() == 0 ? "" : querry.substring(0,querry.length()-1)+";";
        
        File file = new File(exportFolder+"/category.sql");

        if (!file.exists()) {
            file.createNewFile();
        }

        FileWriter fw = new FileWriter(file,true);
        fw.append(querry);
        fw.close();
	}

	/**
	 * Returns the highest category_id among rows with this name, or -1 when none match or the
	 * query throws an SQLException. The name is bound as a parameter, so it is not escaped.
	 */
	public int getCategoryID(String category_name)
	{
		Connection connection = null ; 
        PreparedStatement stmt = null;

        int ret = -1  ; 

        try {

            connection = MySqlFactory.getConnection() ; 
            stmt =  connection.prepareStatement("Select category_id from category where category_name = ? order by category_id desc limit 1") ; 
            stmt.setString(1, category_name);
            
            ResultSet rs = stmt.executeQuery() ; 
            if (rs != null && rs.next()) {
                ret = rs.getInt("category_id") ; 
            }
            MySqlFactory.safeClose(rs) ; 
        } catch (SQLException e) {
            return ret ; 
        } finally {

            MySqlFactory.safeClose(stmt) ; 
            MySqlFactory.safeClose(connection) ; 
        }
        return ret ; 
	}

	/**
	 * Returns true only when mysql exits with status 0. Any exception, including an interrupted
	 * wait, yields false, and if the exception comes before the delete, the script file stays on
	 * disk.
	 */
	private boolean runScript(String scriptPath) {
		try {
            // mysql runs from an argument list with the script file as its input, and reads the
            // password from MYSQL_PWD. The console shows the command with the password masked.
            System.out.println("Exec = " + String.format("mysql -u %s -p%s %s < %s", userName, "****", dbName, scriptPath)) ; 
            ProcessBuilder pb = new ProcessBuilder("mysql", "-u", userName, dbName).redirectInput(new File(scriptPath));
            pb.environment().put("MYSQL_PWD", passWord);
            Process p = pb.start();
            
            { // just to see the result in console
                // Reading stdout to its end blocks until mysql closes it, so the file is deleted
                // only after that point. stderr is not read.
                BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String line;
                while ((line = input.readLine()) != null) {
                    System.out.println(line);
                }
                input.close();
            }
            { // clear sql file
                new File(scriptPath).delete(); 
            }

            // stdout has already been read to its end, so this wait returns once mysql has exited.
            return p.waitFor() == 0;
        } catch (Exception err) {
            err.printStackTrace();
            return false;
        }

	}
}
