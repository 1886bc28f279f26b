/*
 * Mutable result of an API call, filled through setters with the parsed reply object, the HTTP
 * status code and the status message.
 */
package com.renlevik.android.networking;

public class APIResponse<R> {
	
	private R _repsonseObject;
	private int _statusCode;
	private String _responseMessage; 
	
	public R getRepsonseObject() {
		return _repsonseObject;
	}
	
	public void setRepsonseObject(R repsonseObject) {
		this._repsonseObject = repsonseObject;
	}
	
	public int getResponseCode() {
		return _statusCode;
	}
	
	public void setResponseCode(int statusCode) {
		this._statusCode = statusCode;
	}
	
	public String getResponseMessage() {
		return _responseMessage;
	}
	
	public void setResponseMessage(String responseMessage) {
		this._responseMessage = responseMessage;
	}
	
	/**
	 * Only status 200 counts as success, so other 2xx codes such as 201 or 204 make this return
	 * false.
	 */
	public boolean isOk(){
		return _statusCode == 200;
	}
}
