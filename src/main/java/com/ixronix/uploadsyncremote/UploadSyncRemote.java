/*
 * Uploads the exported sync files for every configured table to the configured upload URL as one
 * multipart request, then passes the outcome to the ExportQuerySummary given through setDBSummary.
 * The request carries a text part named dt, holding the merchant code as JSON, and an insert file
 * part and an update file part for each table. initizalize does no work and returns true.
 */
package com.ixronix.uploadsyncremote;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixronix.abstractsyncremote.AbstractSyncRemote;
import com.ixronix.exportquerysummary.ExportQuerySummary;
import com.ixronix.fileuploader.FileUploadItem;
import com.ixronix.fileuploader.FileUploader;
import com.ixronix.fileuploader.PartItem;
import com.ixronix.fileuploader.PartType;
import com.ixronix.syncconfig.SyncConfig;
import com.ixronix.syncconfig.SyncTable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UploadSyncRemote extends AbstractSyncRemote{
    
    /**
     * Public and static, so every instance and any outside code share this one Gson.
     */
    public static Gson gson = new Gson();
    private ExportQuerySummary _dbsummary ; 
	private FileUploader _uploader = new FileUploader() ; 

	@Override
	public boolean syncToRemote() {

		// init file list
        JsonObject jsonData = new JsonObject(); 
        jsonData.addProperty("merchant_code", SyncConfig.getInstance().getMerchantCode()); 

        // Parts are added in this order: dt first, then the insert and update files for each
        // table, in the order SyncConfig lists the tables.
        List<PartItem> partList = new ArrayList<PartItem>() ; 

        partList.add(new PartItem("dt", gson.toJson(jsonData), PartType.Text)) ; 

        List<SyncTable> syncTableList = SyncConfig.getInstance().getSyncTableList() ; 

        for (int it = 0 ; it < syncTableList.size(); it ++) {

            // For a table named orders this adds part file_orders_insert pointing to <export
            // folder>/orders_insert.sql, and the next call adds file_orders_update with
            // orders_update.sql.
            partList.add(new PartItem("file_"+syncTableList.get(it).getTableName()+"_insert", 
                            SyncConfig.getInstance().getExportFolder()+"/"+syncTableList.get(it).getTableName()+"_insert.sql", 
                            PartType.File)) ; 
            partList.add(new PartItem("file_"+syncTableList.get(it).getTableName()+"_update", 
                            SyncConfig.getInstance().getExportFolder()+"/"+syncTableList.get(it).getTableName()+"_update.sql", 
                            PartType.File)) ; 
        }

        // An empty table list still sends a request, carrying only the dt part.
        FileUploadItem uploadItem = new FileUploadItem(partList, SyncConfig.getInstance().getUploadUrl()) ; 
		try {
			_uploader.upload(uploadItem);
        // The server reply is read from the uploader after upload returns and is passed on as a
        // string.
        String response = _uploader.getResponse() ; 
        // setDBSummary must have been called first. On IOException the error is logged and
        // syncFinish gets false, which deletes the files and keeps the cache rows.
        _dbsummary.syncFinish(true, response) ; 
		} catch (IOException ex) {
			Logger.getLogger(UploadSyncRemote.class.getName()).log(Level.SEVERE, null, ex);
			_dbsummary.syncFinish(false, null) ; 
			return false;
		}

		// Returns true when the upload got a reply.
		return true;
	}

	@Override
	public boolean initizalize() {
		return true;
	}

    public void uploadSyncFinished(FileUploadItem uploadItem) {

    }

    @Override
    public void setDBSummary(ExportQuerySummary exportQuerySummary) {
        _dbsummary = exportQuerySummary ; 
    }
    
}
