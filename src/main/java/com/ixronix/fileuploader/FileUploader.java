/*
 * Sends multipart form uploads through MultipartUtility and keeps the server's reply. The
 * two-argument upload wraps a single file under the field name "file" and delegates to
 * upload(FileUploadItem). That method adds each part in list order and stores what finish returns
 * in response.
 */
package com.ixronix.fileuploader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileUploader {
	public String getResponse() {
		return response;
	}

	private String response = "";

	public void upload(String filePath, String url) throws IOException{
		List<PartItem> partList = new ArrayList<PartItem>();
		partList.add(new PartItem("file", filePath, PartType.File));
		FileUploadItem uploadItem = new FileUploadItem(partList, url);
		upload(uploadItem);
	}
	
    public void upload(FileUploadItem uploadItem) throws IOException {
        String charSet = "UTF-8";
        String requestUrl = uploadItem.getUploadUrl();
        MultipartUtility multipartUtility = new MultipartUtility(requestUrl, charSet);
        
        for (int it = 0; it < uploadItem.getPartList().size(); it++)
        {
            // Text parts send their value as a form field; File parts treat the value as a path
            // and send that file.
            if (uploadItem.getPartList().get(it).getPartType() == PartType.Text)
                multipartUtility.addFormField(uploadItem.getPartList().get(it).getKeyName(), uploadItem.getPartList().get(it).getValue());
            else if (uploadItem.getPartList().get(it).getPartType() == PartType.File)
            {
            	File file = new File(uploadItem.getPartList().get(it).getValue());
            	multipartUtility.addFilePart(uploadItem.getPartList().get(it).getKeyName(), file);
            }
        }

        // response changes only when finish returns; if anything throws first, the previous reply
        // stays.
        response = multipartUtility.finish();
    }
}
