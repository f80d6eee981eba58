package com.jaltatia.ScsCommander.services.ScsAgent;

import android.content.Context;
import android.util.Base64;
import android.util.Pair;

import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.RestResponseProcessors.RestResponseProcessor;
import com.jaltatia.ScsCommander.smack.DNSUtil;
import com.jaltatia.ScsCommander.utils.EasySSLSocketFactory;
import com.jaltatia.ScsCommander.utils.ScsHostnameVerifier;

import java.net.UnknownHostException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 *  Handles HTTP REST communication with the SCS Agent over the non-exposed port 8443
 *  This requires different handling of cert validation, etc.
 *
 */
public class RestClient8443Port extends RestClient{
	private static ScsLog Log = new ScsLog(RestClient8443Port.class); 

	public RestClient8443Port(Context aAppContext, ScsAgentService aScsAgent) {
		super(aAppContext, aScsAgent);
	}

    /** Worker thread
     * take next command from queue and send it to the server;
     * return when done (terminated)
     */
    @Override
    protected void handleRestCommands()
    {
		//set custom socket factory to maintain persistent connection to server
		//across multiple requests
		//allow connections to server IP address (e.g. ur21.../scs) or
		//server hostname (e.g. myserver.example) 
		//allow server with self-signed certificate
		ScsHostnameVerifier validator8443 = new ScsHostnameVerifier();
		
		SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        
        SSLSocketFactory scsSSLSocketFactory = SSLSocketFactory.getSocketFactory();
        scsSSLSocketFactory.setHostnameVerifier(validator8443);
        schemeRegistry.register(new Scheme("https", scsSSLSocketFactory, 443));

        //2nd SchemeRegistry for non-validating server certs
        SchemeRegistry schemeRegistryNoValidate = new SchemeRegistry();
        schemeRegistryNoValidate.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        Scheme httpsScheme = new Scheme("https", new EasySSLSocketFactory(), 443);
        schemeRegistryNoValidate.register(httpsScheme);
	    
        // HTTP parameters
        final HttpParams params = new BasicHttpParams();
        // max number of connections if using multiple connection threads to POST data
        params.setParameter("http.conn-manager.max-total", 1);
        // max number of connections per endpoint
        params.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(1));
        params.setParameter("http.protocol.expect-continue", false); //no expect-continue handshake
        params.setParameter("http.connection.timeout", 5000);
        params.setParameter("http.socket.timeout", 5000);

        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "utf8");

        ThreadSafeClientConnManager threadConnMgr = new ThreadSafeClientConnManager(params, schemeRegistry);
        ThreadSafeClientConnManager noValidateCertsThreadConnMgr = new ThreadSafeClientConnManager(params, schemeRegistryNoValidate);

        RestResponseProcessor commandRespProcessor = null; 
		try{
			//get next command from queue - this will block if nothing there
			commandRespProcessor = restCommandQueue.take();
			
			//send the command to the server via HTTP using REST
			String serverAddress = mScsAgent.getServerName();
			
			//use port number if Non-standard port enabled
			int port = 8443;
			if (ScsCommander.getInstance().isUserSpecifiedPortInSettings()) {
			    port = ScsCommander.getInstance().getUserEnteredPortFromSharedPreferences();
	            Log.d("ScsCommander", "handleRestCommands :: use user specified port in settings : "+port);

			}
			
			//use enable/disable cert validation which is set in setting
            boolean enableCertValidation = mScsAgent.getValidateCerts();
			
			if(serverAddress.length() == 0)
			{
				Log.d("ScsCommander", "Server not configured");
				String errorMessage = ScsResult.SCS_SERVER_NOT_CONFIGURED.getLocalizedString();
				commandRespProcessor.sendErrorResponse(mAppContext, ScsResult.SCS_SERVER_NOT_CONFIGURED, null,errorMessage);
			}
			else
			{
            	//in order to be able to match persistent connections to the same server,
            	//we need to use the HttpHost class rather than just the URL
				//we will send to HttpHost to get persistent connection exactly like the server name
				//specified in this client app
				
				//if not enable cert validation, use the correctly resolved IP address so that cert
				//validation succeeds
                DNSUtil.HostAddress hostAddr = DNSUtil.resolveHTTPDomain(serverAddress);

                if(!enableCertValidation && (hostAddr == null || hostAddr.getHost() == null || hostAddr.getHost().length() == 0))
                {
                    //server address could not be resolved
                    throw new UnknownHostException("DNSUtil can't resolve "+serverAddress);
                }
				Log.d("ScsCommander", "REST execute using IP for server " + serverAddress + " resolves to " + (hostAddr != null ? hostAddr.getHost() : null));
                HttpHost httpHost = new HttpHost(serverAddress,port,"https");
				HttpHost httpHostFromIp = enableCertValidation ? null : new HttpHost(hostAddr.getHost(), port,"https");

				//always start w/ cert validating conn mgr
				//so we can decide all else fails if automatic cert disable is appropriate
                
				StringBuffer fullUrl = new StringBuffer();
				fullUrl.append( "https://");
				fullUrl.append( serverAddress);
				fullUrl.append( ":");				
				fullUrl.append(port);
				fullUrl.append( commandRespProcessor.getRestCommand()	);
				
				Log.d("==== handleRestCommands()  url " + fullUrl.toString());

				HttpRequest request = HttpMethod.InstantiateHttpRequest(commandRespProcessor.getMethod(),fullUrl.toString());

				if(request == null)
				{
					String strerr = "Invalid url " + fullUrl.toString();
					commandRespProcessor.sendErrorResponse(mAppContext, ScsResult.SCS_INVALID_PARAMS, null,strerr);
				}
				else
				{
					request.addHeader("Accept", "text/xml, application/rss+xml");
					request.addHeader("Content-Type", "text/xml");
					
					//add in the HTTP Basic Authorization
					String curPassword = null;
					if(commandRespProcessor.getPassword() != null)
						curPassword = commandRespProcessor.getPassword();
					else
						curPassword = mScsAgent.getPassword();
					
					String authUserPass = makeBasicAuthorizationString(mScsAgent.getUserName(), curPassword);
					
					byte[] authBytes = authUserPass.getBytes("UTF-8");
					String encodedCreds = Base64.encodeToString(authBytes,Base64.DEFAULT);
					encodedCreds = encodedCreds.replace("\n", "");
					
					request.addHeader("Authorization", "Basic " + encodedCreds);
					Log.d("ScsCommander", "REST execute: authorization header set");	
					
					String restBody = commandRespProcessor.getBody();
					if(restBody != null && restBody.length() > 0 && request instanceof HttpEntityEnclosingRequestBase)
					{
						//set body 
						StringEntity requestBody = new StringEntity(commandRespProcessor.getBody(),"UTF-8");
						requestBody.setContentType("text/xml");
						((HttpEntityEnclosingRequestBase)request).setEntity(requestBody);
					}
					
					Log.d("ScsCommander", "REST execute: " + fullUrl + " user " + ScsCommander.getInstance().getUserName());

					//first execute w/ cert validating conn mgr and the server name (URL)
					//from the SCS Commander Settings dialog
					//we expect this to succeed if the config is setup correctly
	        		Pair<ScsResult, HttpResponse> exec_result = doExecuteCommand(threadConnMgr,params, httpHost,request, true);				

	        		if(exec_result.first == ScsResult.SCS_OK)
	        		{
	        			Log.d("ScsCommander", "handleRestCommands: got 200 OK with cert validation - disabling 'disable cert validation' option for this server to lock setting to valdiate certs and process response");
	        			//lock the setting to validate certs
	        			ScsCommander.getInstance().setValidateCertsInSharedPreferences(true);
	        			ScsCommander.getInstance().lockValidateCertsSetting();
	        			boolean parsed = commandRespProcessor.parseSuccessfulResponse( exec_result.second);
	        			if(parsed)
	        				commandRespProcessor.sendResponse(mAppContext, ScsResult.SCS_OK);
	        			else 
	        			{
	        				String errorMessage = ScsResult.SCS_HTTP_PARSE_ERROR.getLocalizedString();
	        				commandRespProcessor.sendErrorResponse(mAppContext, ScsResult.SCS_HTTP_PARSE_ERROR, null,errorMessage);
	        			}
	        		}
	        		else if (enableCertValidation)
	        		{
	        			//the cert validating connection failed, if cert validation is enabled
	        			//this connection has failed
	        			Log.d("ScsCommander", "handleRestCommands failed - return error, PORT = "+port);
	        			Log.d("ScsCommander", "handleRestCommands failed - ScsResult = "+exec_result.first);

	        			commandRespProcessor.sendErrorResponse(mAppContext, exec_result.first, exec_result.second, exec_result.first.getLocalizedString());
	        		}
	        		else
	        		{
	        			//the cert validating connection failed - it is likely a server
	        			//w/ self-signed cert, so let's try a connection which simply accepts the
	        			//server cert - and use the IP addr of the server (e.g. https://ur21/scs) 
	        			//instead of the server name so that a matching between subject and server cert
	        			//is not required.
	        			Log.d("ScsCommander", "handleRestCommands: server does not have valid certs - since user has disabled cert validation, try without cert validation");

	        			exec_result = doExecuteCommand(noValidateCertsThreadConnMgr,params, httpHostFromIp,request, false);

        				if(exec_result.first == ScsResult.SCS_OK)
        				{
        					Log.d("ScsCommander", "handleRestCommands: got 200 OK with non-cert-validating connection manager - process response port ====== "+port);
                            boolean parsed = commandRespProcessor.parseSuccessfulResponse(exec_result.second);
                            if(parsed)
                                commandRespProcessor.sendResponse(mAppContext, ScsResult.SCS_OK);
                            else
                            {
                                String errorMessage = ScsResult.SCS_HTTP_PARSE_ERROR.getLocalizedString();
                                commandRespProcessor.sendErrorResponse(mAppContext, ScsResult.SCS_HTTP_PARSE_ERROR, null,errorMessage);
                            }
        				}
        				else
        				{
            				//the non-validating connection failed as well, now we have to report an error

            				//##### TODO - check conditions and report appropriate error

            				Log.d("ScsCommander", "handleRestCommands: failed(2) - return error & port ====== "+port);
            				Log.d("ScsCommander", "handleRestCommands failed(2) - ScsResult = "+exec_result.first);

            				commandRespProcessor.sendErrorResponse(mAppContext, exec_result.first, exec_result.second, exec_result.first.getLocalizedString());
        				}
	        		}				
				}
			}
		} catch (InterruptedException e)
		{
			Log.d("ScsCommander", "Server interrupted");
			if(commandRespProcessor != null)
				commandRespProcessor.sendErrorResponse(mAppContext, ScsResult.SCS_SEND_MESSAGE_FAILED, null,e.getLocalizedMessage());
		}  catch (UnknownHostException e1){
			e1.printStackTrace();
			commandRespProcessor.sendErrorResponse(mAppContext, ScsResult.SCS_UNKNOWN_HOST, null,e1.getLocalizedMessage());		
		}  catch (Exception e) {
			e.printStackTrace();
			if(commandRespProcessor != null)
				commandRespProcessor.sendErrorResponse(mAppContext, ScsResult.SCS_SEND_MESSAGE_FAILED, null,e.getLocalizedMessage());
		}
		finally
		{
			mbDone = true;
			threadConnMgr.shutdown();
			noValidateCertsThreadConnMgr.shutdown();
			Log.d("==== handleRestCommands() finally block 8443 ");
		}
	}
	
	@Override
	public void shutdownClient()
	{
		Log.d("==== shutdownClient()  entry ");
        if (!mbDone)
           mConsumerThread.interrupt();
		Log.d("==== shutdownClient() exit ");
   }

}
