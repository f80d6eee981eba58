/*
 * Runs authenticated REST calls to the configured server on a single background worker thread.
 * Callers wrap each call in a RestResponseProcessor and put it on a blocking queue, which the
 * worker drains one item at a time. For each item the worker resolves the host, builds an HTTPS
 * request with Basic auth, and first tries it through the certificate-verifying scheme registry.
 * If that fails and the agent's validate-certs option is off, it retries through the second
 * registry. The processor then gets the parsed result or an error through sendResponse or
 * sendErrorResponse.
 */
package com.jaltatia.ScsCommander.services.ScsAgent;

import android.content.Context;
import android.util.Base64;
import android.util.Pair;

import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.RestResponseProcessors.GetUserContactInfoRestResponseProcessor;
import com.jaltatia.ScsCommander.services.ScsAgent.RestResponseProcessors.GetUserImInfoRestResponseProcessor;
import com.jaltatia.ScsCommander.services.ScsAgent.RestResponseProcessors.GetUserVoipInfoRestResponseProcessor;
import com.jaltatia.ScsCommander.services.ScsAgent.RestResponseProcessors.PasswordChangeRestResponseProcessor;
import com.jaltatia.ScsCommander.services.ScsAgent.RestResponseProcessors.RestResponseProcessor;
import com.jaltatia.ScsCommander.smack.DNSUtil;
import com.jaltatia.ScsCommander.utils.EasySSLSocketFactory;
import com.jaltatia.ScsCommander.utils.ScsHostnameVerifier;
import com.jaltatia.ScsCommander.utils.TLSSocketFactory;

import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Producer/consumer pair: the public request methods can run on any thread and only enqueue, while
 * every network step and every callback to a processor runs on mConsumerThread.
 */
public class RestClient
{
    private static ScsLog Log = new ScsLog(RestClient.class);

    protected ScsAgentService mScsAgent;
    protected Context mAppContext;

    /**
     * Used for both the connection timeout and the socket read timeout, so a stalled request fails
     * after about five seconds per attempt.
     */
    public static final int HTTP_TIMEOUT_MSEC = 5000;
    /**
     * The next three constants are non-standard status codes that doExecuteCommand maps to their
     * own ScsResult values.
     */
    public static final int HTTP_PASSWORD_WAS_RESET = 454; //change from temp password response
    public static final int HTTP_NO_USER_LICENSE = 666;
    public static final int HTTP_CLIENT_VERSION_INCOMPATIBLE = 669; //response to invalid client version

    /**
     * Set by shutdownClient and checked by the worker loop after each take, so the loop ends on
     * its next pass.
     */
    boolean mbDone = false;
    protected Thread mConsumerThread;

    /**
     * Unbounded queue, so put does not block for lack of room and requests are handled in arrival
     * order.
     */
    protected LinkedBlockingQueue<RestResponseProcessor> restCommandQueue = new LinkedBlockingQueue<RestResponseProcessor>();

    private Runnable doHttpClientProcessing = new Runnable() {
            public void run() {
                handleRestCommands();
            }
        };

    public static enum HttpMethod {HTTP_POST, HTTP_GET, HTTP_PUT;
        /**
         * Maps the enum value to the matching Apache request class; it returns null if the value
         * is not one of the three or if the constructor throws on a malformed url, and
         * handleRestCommands reports null as SCS_INVALID_PARAMS.
         */
        public static HttpRequestBase InstantiateHttpRequest(HttpMethod method, String url)
        {
            HttpRequestBase requestBase = null;

            try
            {
                if (method.equals(HTTP_GET))
                {
                    requestBase = new HttpGet(url);
                }
                else if (method.equals(HTTP_POST))
                {
                    requestBase = new HttpPost(url);
                }
                else if (method.equals(HTTP_PUT))
                {
                    requestBase = new HttpPut(url);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            return requestBase;
        }
    };

    public RestClient(Context inContext, ScsAgentService inAgent) {
        Log.d("ScsCommander", "REST client created");

        mAppContext = inContext;
        mScsAgent = inAgent;

        // The worker starts as soon as the client is built, so requests queued right after
        // construction are picked up without any further call.
        mConsumerThread = new Thread(null, doHttpClientProcessing, "RestClientThread");
        mConsumerThread.start();
    }

    /**
     * The worker may be blocked in take, so setting the flag alone would not stop it.
     */
    public void shutdownClient() {
        mbDone = true;

        try {
            // Placeholder item that wakes a blocked take; the worker sees mbDone and returns
            // without running or answering it.
            restCommandQueue.put(new GetUserContactInfoRestResponseProcessor(new ScsResultListener(""){}, 0));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Interrupting as well covers a worker that is busy inside a request rather than waiting
        // on the queue.
        mConsumerThread.interrupt();
    }

    // The single entry point for executing a REST request - adds request to queue
    public ScsResult executeRestRequest(RestResponseProcessor restRsp) {
        // Only queues the request; SCS_OK means it was accepted, not that the server answered. The
        // real outcome reaches the processor's listener later, from the worker thread.
        try {
            restCommandQueue.put(restRsp);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return ScsResult.SCS_INTERNAL_ERROR;
        }

        return ScsResult.SCS_OK;
    }

    // Public API for sending new REST requests
    public ScsResult getUserContactInformation(ScsResultListener listener, int tag) {
        return executeRestRequest(new GetUserContactInfoRestResponseProcessor(listener, tag));
    }

    public ScsResult getUserImInformation(ScsResultListener listener, int tag, String protocol) {
        return executeRestRequest(new GetUserImInfoRestResponseProcessor(listener, tag, protocol));
    }

    public ScsResult getUserVoipInformation(ScsResultListener listener, int tag) {
        return executeRestRequest(new GetUserVoipInfoRestResponseProcessor(listener, tag));
    }

    /**
     * The extra try covers exceptions thrown while building the password processor, which are
     * turned into SCS_INTERNAL_ERROR instead of reaching the caller.
     */
    public ScsResult changeUserPassword(String oldPassword, String newPassword, ScsResultListener listener, int tag) {
        try
        {
            return executeRestRequest(new PasswordChangeRestResponseProcessor(oldPassword, newPassword, listener, tag));
        }
        catch(Exception e)
        {
            Log.e("ScsCommander", "changeUserPassword: caught exception " + e.getMessage(), e);
            return ScsResult.SCS_INTERNAL_ERROR;
        }
    }

    /**
     * Worker loop. Both scheme registries and the params are built once, but new connection
     * managers are made on every pass and shut down in the finally block, so no connection is
     * reused between requests.
     */
    protected void handleRestCommands() {
        ClientConnectionManager cm1, cm2;
        RestResponseProcessor rsp = null;

        ScsHostnameVerifier hv = new ScsHostnameVerifier();
        SchemeRegistry sr1 = new SchemeRegistry();
        sr1.register(new Scheme("http", PlainSocketFactory.getSocketFactory(),80));
        // The verifier is set on the shared TLSSocketFactory instance, so it affects everything
        // else that uses that factory too.
        TLSSocketFactory.getSocketFactory().setHostnameVerifier(hv);
        sr1.register(new Scheme("https", TLSSocketFactory.getSocketFactory(), 443));

        SchemeRegistry sr2 = new SchemeRegistry();
        sr2.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        sr2.register(new Scheme("https", new EasySSLSocketFactory(), 443));

        HttpParams params = new BasicHttpParams();
        // One connection in total and one per route; each manager serves only the single request
        // of its pass.
        params.setParameter("http.conn-manager.max-total", 1); // Maximum number of connections
        params.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(1)); // Connection manager per route
        // Turns off Expect: 100-continue, so a POST or PUT body is sent at once instead of waiting
        // for an interim reply.
        params.setParameter("http.protocol.expect-continue", false);
        params.setParameter("http.connection.timeout", HTTP_TIMEOUT_MSEC); // Connection timeout
        params.setParameter("http.socket.timeout", HTTP_TIMEOUT_MSEC); // Socket timeout

        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "utf8");

        // Each pass handles exactly one queued processor, and every path through the pass ends in
        // one response or error call to it, except the shutdown placeholder.
        while (!mbDone) {
            cm1 = new ThreadSafeClientConnManager(params, sr1);
            cm2 = new ThreadSafeClientConnManager(params, sr2);
            try
            {
                // Cleared before the blocking take so the catch blocks can tell whether an
                // interrupt came before any request was taken.
                rsp = null;
                // Block until there is a request in the queue
                rsp = restCommandQueue.take();

                if (mbDone)
                {
                    Log.d("ScsCommander", "handleRestCommands done");
                    return;
                }

                // Server settings are read per request, so configuration changes apply to the next
                // queued item without restarting the client.
                String name = mScsAgent.getServerName();
                int port = mScsAgent.getServerPort();
                boolean validateCerts = mScsAgent.getValidateCerts();
                // An empty server name is answered at once; the continue still runs the finally
                // block, so both managers are shut down.
                if (name.length() == 0) {
                    Log.d("ScsCommander", "Server not configured");
                    String errorMsg = ScsResult.SCS_SERVER_NOT_CONFIGURED.getLocalizedString();
                    rsp.sendErrorResponse(mAppContext, ScsResult.SCS_SERVER_NOT_CONFIGURED, null, errorMsg);
                    continue;
                }
                DNSUtil.HostAddress hostAddr = DNSUtil.resolveHTTPDomain(name);
                // A failed lookup is fatal only when cert validation is off. With validation on,
                // the code falls back to the configured name, e.g. name "pbx.local" with no DNS
                // answer gives ipHost "pbx.local".
                if (!validateCerts && (hostAddr == null || hostAddr.getHost() == null || hostAddr.getHost().length() == 0))
                    throw new UnknownHostException("DNSUtil can't resolve " + name);
                else
                {
                    String ipHost = (hostAddr == null || hostAddr.getHost() == null || hostAddr.getHost().length() == 0) ? name : hostAddr.getHost();
                    Log.d("ScsCommander", "REST execute using IP for server " + name + " resolves to " + ipHost);
                    // The first attempt targets the configured name, and the second attempt
                    // targets the resolved address when there is one.
                    HttpHost httpHost1 = new HttpHost(name, port, "https");
                    HttpHost httpHost2 = new HttpHost(ipHost, port, "https");
                    String url = new String("https://" + name + ":" + port + rsp.getRestCommand());
                    Log.d("==== handleRestCommands()  url " + url);

                    // The processor decides the HTTP method and the path appended to the base url.
                    HttpRequestBase httpRequest = HttpMethod.InstantiateHttpRequest(rsp.getMethod(), url);
                    if (httpRequest != null) {
                        httpRequest.addHeader("Accept", "text/xml, application/rss+xml"); // what's accepted
                        httpRequest.addHeader("Content-Type", "text/xml"); // what is sent

                        String password;
                        // A processor-supplied password overrides the stored one, so a request can
                        // authenticate with a password other than the stored account password.
                        if (rsp.getPassword() == null)
                            password = mScsAgent.getPassword();
                        else
                            password = rsp.getPassword();

                        // authorization header needs to be solely ASCII and base 64 encoded
                        String authToken = makeBasicAuthorizationString(mScsAgent.getUserName(), password);
                        // Flag 0 is Base64.DEFAULT, which wraps long output with newlines, so they
                        // are stripped to keep the header on one line.
                        String encodedCredentials = Base64.encodeToString(authToken.getBytes("UTF-8"), 0).replace("\n", "");
                        httpRequest.addHeader("Authorization", "Basic " + encodedCredentials);
                        Log.d("ScsCommander", "REST execute: Authorization header set");

                        String body = rsp.getBody();
                        // The body is attached only to POST and PUT objects; a GET keeps no body
                        // even if the processor supplies one.
                        if (body != null && body.length() > 0 && httpRequest instanceof HttpEntityEnclosingRequestBase) {
                            StringEntity entity = new StringEntity(rsp.getBody(), "UTF-8");
                            entity.setContentType("text/xml");
                            ((HttpEntityEnclosingRequestBase)httpRequest).setEntity(entity);
                        }

                        Pair<ScsResult, HttpResponse> result;
                        // First attempt always uses the verifying registry sr1 with certValidation
                        // true, so an SSL failure here is reported as SCS_INVALID_CERTIFICATE.
                        result = doExecuteCommand(cm1, params, httpHost1, httpRequest, true);
                        if (result.first == ScsResult.SCS_OK)
                        {
                            Log.d("ScsCommander", "handleRestCommands: got 200 OK with cert validation - disabling 'disable cert validation' option for this server to lock setting to valdiate certs and process response");
                            // After a success with verification, the validate-certs preference is
                            // stored as true and locked, so the fallback below is not taken on
                            // later requests once the stored setting is what getValidateCerts
                            // returns.
                            ScsCommander.getInstance().setValidateCertsInSharedPreferences(true);
                            ScsCommander.getInstance().lockValidateCertsSetting();
                            if (rsp.parseSuccessfulResponse(result.second)) {
                                rsp.sendResponse(mAppContext, ScsResult.SCS_OK);
                            } else {
                                // client side error parsing successful response
                                String errorMsg = ScsResult.SCS_HTTP_PARSE_ERROR.getLocalizedString();
                                rsp.sendErrorResponse(mAppContext, ScsResult.SCS_HTTP_PARSE_ERROR, null, errorMsg);
                            }
                        }
                        else
                        {
                            // Validate-certs is read again here rather than reusing validateCerts
                            // from above. Any failure of the first attempt, including a 401 or
                            // 404, leads to the retry when the option is off.
                            if (mScsAgent.getValidateCerts() == false)
                            {
                                Log.d("ScsCommander", "handleRestCommands: server does not have valid certs - since user has disabled cert validation, try without cert validation");
                                // The retry reuses the same request object, headers and body,
                                // against httpHost2 through the sr2 registry.
                                result = doExecuteCommand(cm2, params, httpHost2, httpRequest, false);
                                if (result.first == ScsResult.SCS_OK)
                                {
                                    Log.d("ScsCommander", "handleRestCommands: got 200 OK with non-cert-validating connection manager - process response");
                                    if (rsp.parseSuccessfulResponse(result.second))
                                    {
                                       rsp.sendResponse(mAppContext, ScsResult.SCS_OK);
                                    }
                                    else //parsing error
                                    {
                                        // client side error parsing successful response
                                        String errorMsg = ScsResult.SCS_HTTP_PARSE_ERROR.getLocalizedString();
                                        rsp.sendErrorResponse(mAppContext, ScsResult.SCS_HTTP_PARSE_ERROR, null, errorMsg);
                                    }
                                }
                                else
                                {
                                    Log.d("ScsCommander", "handleRestCommands: failed(2) - return error");
                                    // The raw response, possibly null after a transport error,
                                    // goes to the processor so it can look at the failed reply.
                                    rsp.sendErrorResponse(mAppContext, result.first, result.second, result.first.getLocalizedString());
                                }
                            }
                            else //validate certs set
                            {
                                Log.d("ScsCommander", "handleRestCommands failed - return error");
                                rsp.sendErrorResponse(mAppContext, result.first, result.second, result.first.getLocalizedString());
                            }
                        }
                    } else {
                        // invalid url
                        rsp.sendErrorResponse(mAppContext, ScsResult.SCS_INVALID_PARAMS, null, "Invalid url " + url);
                        continue;
                    }
                }
            } catch (InterruptedException e) {
                // Thrown by take during shutdown or by interruption during a request; rsp is null
                // only when nothing was taken yet.
                Log.d("ScsCommander", "Server interrupted");
                if (rsp != null)
                    rsp.sendErrorResponse(mAppContext, ScsResult.SCS_SEND_MESSAGE_FAILED, null, e.getLocalizedMessage());
            } catch (UnknownHostException e) {
                //  dns resolution failure
                e.printStackTrace();
                // Only thrown after a successful take, so rsp is set here.
                rsp.sendErrorResponse(mAppContext, ScsResult.SCS_UNKNOWN_HOST, null, e.getLocalizedMessage());
            } catch (Exception e) {
                e.printStackTrace();
                if (rsp != null)
                    rsp.sendErrorResponse(mAppContext, ScsResult.SCS_SEND_MESSAGE_FAILED, null, e.getLocalizedMessage());
            } finally {
                // Runs on every path, including continue and the shutdown return, so the managers
                // of each pass are always closed.
                cm1.shutdown();
                cm2.shutdown();
            }
        }
    }

    // Handles sending all REST request over the network and mapping of response codes
    protected Pair<ScsResult, HttpResponse> doExecuteCommand(ClientConnectionManager cm, HttpParams params, HttpHost httpHost, HttpRequest httpRequest, boolean certValidation) {
        // Default for any status not mapped below, e.g. 500 or 302 ends as
        // SCS_HTTP_RESPONSE_ERROR.
        ScsResult result = ScsResult.SCS_HTTP_RESPONSE_ERROR;
        HttpResponse response = null;
        try {
            // A new client is wrapped around the caller's connection manager, so its connection
            // pool and timeouts come from the arguments.
            HttpClient httpclient = new DefaultHttpClient(cm, params);
            // The response is kept even for non-200 codes and returned with the result; it stays
            // null if execute throws.
            response = httpclient.execute(httpHost, httpRequest);//this can throw exceptions

            int code = response.getStatusLine().getStatusCode();
            Log.d("ScsCommander", "REST response " + response.getStatusLine() + " http rc: " + code);

            if (code == HttpStatus.SC_OK) {
                result = ScsResult.SCS_OK;
            } else if (code == HttpStatus.SC_UNAUTHORIZED) {
                result = ScsResult.SCS_UNAUTHORIZED;
            } else if (code == HttpStatus.SC_FORBIDDEN) {
                // A 403 is reported as an unknown user, not as a generic refusal.
                result = ScsResult.SCS_USER_NOT_FOUND;
            } else if (code == HttpStatus.SC_NOT_FOUND) {
                result = ScsResult.SCS_NOT_FOUND;
            } else if (code == HTTP_NO_USER_LICENSE) {
                // valid creds but no license
                result = ScsResult.SCS_NO_LICENSE;
            } else if (code == HTTP_PASSWORD_WAS_RESET) {
                // password was reset, need to respond with new password
                result = ScsResult.SCS_PASSWORD_WAS_RESET;
            } else if (code == HttpStatus.SC_NOT_IMPLEMENTED) {
                // the server doesn't implement the request
                result = ScsResult.SCS_NOT_IMPLEMENTED;
            } else if (code == HTTP_CLIENT_VERSION_INCOMPATIBLE) {
                // the server SCS version is incompatible with this client version
                result = ScsResult.SCS_CLIENT_INCOMPATIBLE;
            } else if (code == HttpStatus.SC_REQUEST_TIMEOUT) {
                // request timeout
                result = ScsResult.SCS_REQUEST_TIMEOUT;
            } else if (code == HttpStatus.SC_SERVICE_UNAVAILABLE) {
                result = ScsResult.SCS_SERVICE_UNAVAILABLE;
            }
        } catch (NoRouteToHostException e) {
            //Above is subclass of IOException so put it's exception before the generic one
            result = ScsResult.SCS_NO_ROUTE_TO_HOST_EXCEPTION;
        } catch (HttpHostConnectException e) {
            //Above is subclass of IOException so put it's exception before the generic one
            result = ScsResult.SCS_HOST_CONNECT_EXCEPTION;
        } catch (ConnectTimeoutException e) {
            //Above is subclass of IOException so put it's exception before the generic one
            result = ScsResult.SCS_CONNECT_TIMEOUT_EXCEPTION;
        } catch (SSLException e) {
            //Above is subclass of IOException so put it's exception before the generic one
            if (certValidation)
                result = ScsResult.SCS_INVALID_CERTIFICATE;
            else
                result = ScsResult.SCS_SSL_ERROR;
        } catch (UnknownHostException e) {
            //Above is subclass of IOException so put it's exception before the generic one
            result = ScsResult.SCS_UNKNOWN_HOST;
        } catch (Exception e) {
            // Any other failure, including a plain IOException or a runtime error, collapses to
            // SCS_SEND_MESSAGE_FAILED.
            result = ScsResult.SCS_SEND_MESSAGE_FAILED;
            Log.d("ScsCommander", "doExecuteCommand: " + e.getLocalizedMessage(), e);
        }
        Log.d("ScsCommander", "doExecuteCommand: returning " + result);
        // Always returns a pair; callers test first and use second only after a success or to
        // forward to sendErrorResponse.
        return new Pair<ScsResult, HttpResponse>(result, response);
    }
    
    // Utility to help format Authorization HTTP Headers for Basic auth
    protected static String makeBasicAuthorizationString(String username, String password) {
        // "\" needs to be replaced with "\\"
        // first need to protect regex escape char
        username = username.replaceAll("\\\\", "\\\\\\\\"); // replacing java and reg ex literals ;)

        // ":" needs to replaced with "\:"
        username = username.replaceAll(":", "\\\\:");

        // return the fully escaped credentials
        return username + ":" + password;
    }
}
