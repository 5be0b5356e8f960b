/*
 * Base for remote senders: a subclass receives the export through setDBSummary and sends it in
 * syncToRemote. syncFinish stores the success flag and the reply, and isSuccess and getResponse
 * hand them back.
 */
package com.ixronix.abstractsyncremote;

import com.ixronix.exportquerysummary.ExportQuerySummary;

public abstract class AbstractSyncRemote {
	private boolean _success;
	private String _response;
	
	public boolean initizalize(){
		return true;
	}
	
	public abstract boolean syncToRemote();
	
	public boolean isSuccess() {
		return _success;
	}

	public void setSuccess(boolean _success) {
		this._success = _success;
	}

	public String getResponse() {
		return _response;
	}

	public void setResponse(String _response) {
		this._response = _response;
	}

	public void syncFinish(boolean success, String response){
		_success = success;
		_response = response;
	}
	
	public abstract void setDBSummary(ExportQuerySummary dbSummary);
}
