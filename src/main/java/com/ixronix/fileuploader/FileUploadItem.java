/*
 * Holds a target URL and the ordered parts that FileUploader sends as one multipart request;
 * response has no setter here.
 */
package com.ixronix.fileuploader;

import java.util.List;

public class FileUploadItem {
	
	private String uploadUrl; 
	private List<PartItem> partList;
	public String getUploadUrl() {
		return uploadUrl;
	}

	public List<PartItem> getPartList() {
		return partList;
	}

	private String response;

	public String getResponse() {
		return response;
	}

	public FileUploadItem(){
		
	}
	
	public FileUploadItem(List<PartItem> partList, String uploadUrl){
		this.uploadUrl = uploadUrl;
		this.partList = partList;
	}
}
