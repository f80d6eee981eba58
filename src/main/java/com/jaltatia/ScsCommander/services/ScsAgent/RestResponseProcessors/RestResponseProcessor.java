package com.jaltatia.ScsCommander.services.ScsAgent.RestResponseProcessors;

import android.content.Context;

import com.jaltatia.ScsCommander.services.ScsAgent.AsyncResponseProcessors.AsyncResponseProcessor;
import com.jaltatia.ScsCommander.services.ScsAgent.RestClient.HttpMethod;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;

import org.apache.http.HttpResponse;

/**
 * Holds the request parameters of one REST command: path, HTTP method, body and password.
 * Subclasses override the response hooks.
 */
public class RestResponseProcessor extends AsyncResponseProcessor
{
	// The rest command to be issued
	private String restCommand;
	
	// HTTP method to be used
	private HttpMethod method;

	// Body that should be set during POST
	private String body;
 
	// Password that is required for HTTP Authorization 
	private String password;

	// Constructor
	public RestResponseProcessor(ScsResultListener scsResultListener, String restCommand , HttpMethod method,
			String body, 
			int commandTimeoutMs, String responseRootTagName,
			String password) {
		// The password is kept apart from the body because it is used for HTTP Authorization, not
		// sent as payload.
		super(scsResultListener, commandTimeoutMs,responseRootTagName );
		setRestCommand(restCommand);
		setBody(body);
		setMethod(method);
		setPassword(password);
	}
	
	/* The call is used to signal error. The child class can override it
	 * and put any extras inside the Intent 
	 */
	public void sendErrorResponse(Context context, ScsResult result, HttpResponse httpUrlConnection, String errorText) {
		// Use the default implementation 
		this.sendErrorResponse(context, result, errorText );
	}
	
	public void setRestCommand(String restCommand) {
		this.restCommand = restCommand;
	}

	public String getRestCommand() {
		return restCommand;
	}
	
	public void setMethod(HttpMethod method) {
		this.method = method;
	}
	
	public HttpMethod getMethod() {
		return method;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getBody() {
		return body;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public String getPassword() {
		return password;
	}

	/**
	 * By default a successful reply is not accepted as parsed. Subclasses that expect a particular
	 * reply override this.
	 */
	public boolean parseSuccessfulResponse(HttpResponse httpUrlConnection) {
		return false;
	}

}
