/*
 * Holds the settings for one XMPP login: server domain, optional outbound proxy, username,
 * password, the mybuddy JID, a certificate validation flag and the resource part of the full JID.
 * Every setter records its value in the ACRA error report custom data before storing it, and the
 * string settings other than the password are lowercased. Each constructor fills the fields
 * through these setters and ends by computing the resource, so getFullJid can combine username,
 * server and resource once construction returns. The proxy variants run the matching base
 * constructor first and then set only the proxy.
 */
package com.jaltatia.ScsCommander.services.ScsAgent;

import android.content.Context;

import java.util.Locale;

import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.tools.ScsJidStringUtils;

import org.acra.ErrorReporter;
import org.jivesoftware.smack.util.StringUtils;

public class XmppConnectionConfig {
    
    final private static ScsLog            Log       = new ScsLog(XmppConnectionConfig.class);

    /**
     * Default name of the "mybuddy" account, used to form its JID when none is given.
     */
    public final static String             MYBUDDYNAME = "mybuddy";

    /**
     * XMPP server FDQN or IP address
     */
    private String mXmppServer;
    
    /**
     * Outbound proxy
     */
    private String mXmppOutboundProxy;
    
    
    
    /**
     * XMPP server login user name
     */
    private String mXmppUsername;

    /**
     * XMPP server login password
     */
    private String mXmppPassword;

    /**
     * JID of the user's "mybuddy" connection
     */
    private String mMybuddyJid; // my buddy

    /**
     * Smack resource section of the full JID used by the XMPP connection
     */
    private String mResource;
    
    /**
     * validate XMPP certificates
     */
    private boolean mValidateCerts;


    /**
     * Lowercasing with Locale.US keeps the case mapping independent of the device locale (for
     * example Turkish dotted and dotless i); a null value is stored as null.
     */
    public void setMyBuddyJid(String mybuddy) {
        ErrorReporter.getInstance().putCustomData("UCCMybuddyJid", mybuddy);
        if (mybuddy != null)
            mMybuddyJid = mybuddy.toLowerCase(Locale.US);
        else
            mMybuddyJid = mybuddy;
    }

    public String getMyBuddyJid() {
        return mMybuddyJid;
    }
    
    /**
     * Reported under "UCCXmppDomain", then lowercased unless null, so "Example.ORG" is stored as
     * "example.org".
     */
    public void setXmppServer(String server) {
        ErrorReporter.getInstance().putCustomData("UCCXmppDomain", server);
        if (server != null)
            mXmppServer = server.toLowerCase(Locale.US);
        else
            mXmppServer = server;         
    }

    public String getXmppServer() {
        return mXmppServer;
    }

    public void setXmppOutboundProxy(String proxy) {
        ErrorReporter.getInstance().putCustomData("UCCXmppProxy", proxy);
        if (proxy != null)
            mXmppOutboundProxy = proxy.toLowerCase(Locale.US);
        else 
            mXmppOutboundProxy = proxy;
    }

    public String getXmppOutboundProxy() {
        return mXmppOutboundProxy;
    }
    
  
    /**
     * Usernames are lowercased like the server, so "Alice" and "alice" yield the same full JID.
     */
    public void setXmppUsername(String username) {
        ErrorReporter.getInstance().putCustomData("UCCXmppUsername", username);
        if (username!=null)
            mXmppUsername = username.toLowerCase(Locale.US);
        else
            mXmppUsername = null;
    }

    public String getXmppUsername() {
        return mXmppUsername;
    }

    /**
     * Only a fixed mask goes into the error report data; the password itself is stored with its
     * case unchanged, unlike the other strings.
     */
    public void setXmppPassword(String password) {
        ErrorReporter.getInstance().putCustomData("UCCXmppPassword", "**********");
        mXmppPassword = password;
    }

    public String getXmppPassword() {
        return mXmppPassword;
    }
    
    public boolean isValidateCerts() {
        return mValidateCerts;
    }

    public void setValidateCerts(boolean mValidateCerts) {
        this.mValidateCerts = mValidateCerts;
    }

    
    /**
     * The resource is built by genPaucResource from the application's unique device id and the
     * service's current connection counter, and is also put into the error report data.
     */
    private void computeResource(Context context) {
        mResource = ScsJidStringUtils.genPaucResource(ScsCommander.getInstance().getUniqueDeviceId(), ScsAgentService.getXmppConnectionCounter());  
        ErrorReporter.getInstance().putCustomData("UCCXmppResource", mResource);
    }


    public String getResource(){
        return mResource;
    }

    public String getFullJid()
    {
        return mXmppUsername + "@" + mXmppServer + "/" + mResource;
    }

    
    public XmppConnectionConfig(Context context, String username, String password, String xmppDomain, boolean validateCerts) 
    {
        setXmppServer(xmppDomain);
        setXmppUsername(username);
        setXmppPassword(password);
        setMyBuddyJid(MYBUDDYNAME+"@"+xmppDomain);
        setValidateCerts(validateCerts);
        computeResource(context);
    }
    

    public XmppConnectionConfig(Context context, String username, String password, String xmppDomain, boolean validateCerts, String xmppOutboundProxy) 
    {
        // Delegating first means the resource and all other fields are in place before the proxy
        // is added.
        this(context, username, password, xmppDomain, validateCerts);
        
        setXmppOutboundProxy(xmppOutboundProxy);
        

    }   
    
    
    // MyBuddy is used to create status JID. If mybuddy is not set then
    // construct it as MYBUDDYNAME@server
    public XmppConnectionConfig(String partialJid, String password, String myBuddy, Context ctx, boolean validateCerts)
    {
        setXmppServer(StringUtils.parseServer(partialJid));
        setXmppUsername(StringUtils.parseName(partialJid));
        setXmppPassword(password);
        if(myBuddy == null || myBuddy.length()==0)
        {
            setMyBuddyJid(MYBUDDYNAME+"@"+getXmppServer());
        } else {
            setMyBuddyJid(myBuddy);
        }
        setValidateCerts(validateCerts);
        computeResource(ctx);
    }
    public XmppConnectionConfig(String partialJid, String password,
            String myBuddy, Context ctx, boolean validateCerts, String xmppOutboundProxy)
    {
    	this(partialJid,password,myBuddy,ctx,validateCerts);
        setXmppOutboundProxy(xmppOutboundProxy);

    }
}
