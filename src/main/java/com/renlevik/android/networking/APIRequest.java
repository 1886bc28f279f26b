/*
 * Holds everything needed for one API call: an optional request body, the HTTP method, the URL,
 * the callback to notify and the class the reply should be parsed into. Values are set only
 * through the two constructors and read back through getters.
 */
package com.renlevik.android.networking;

import com.renlevik.android.dataobjects.APIObject;
import com.renlevik.android.dataobjects.HttpRequestMethod;

public class APIRequest<R> {
	private APIObject _requestObject;
	private HttpRequestMethod _requestMethod;
	private String _url;
	private APIResponseCallback _callback;
	/**
	 * Class used to build the typed reply R.
	 */
	private Class<R> _reponseClass;
	
	public APIRequest(APIObject requestObject, Class<R> responseObjectClass, String url, HttpRequestMethod requestMethod, APIResponseCallback callback){
		_requestObject = requestObject;
		_url = url;
		_reponseClass = responseObjectClass;
		_callback = callback;
		_requestMethod = requestMethod;
	}
	
	/**
	 * Constructor for calls with no body: _requestObject stays null, so getRequestObject returns
	 * null for these requests.
	 */
	public APIRequest(Class<R> responseObjectClass, String url, HttpRequestMethod requestMethod, APIResponseCallback callback){
		_url = url;
		_reponseClass = responseObjectClass;
		_callback = callback;
		_requestMethod = requestMethod;
	}
	
	public APIObject getRequestObject(){
		return _requestObject;
	}
	
	public String getUrl(){
		return _url;
	}
	
	public Class<R> getResponseClass(){
		return _reponseClass;
	}
	
	public APIResponseCallback getCallback(){
		return _callback;
	}
	
	public HttpRequestMethod getRequestMethod(){
		return _requestMethod;
	}
}
