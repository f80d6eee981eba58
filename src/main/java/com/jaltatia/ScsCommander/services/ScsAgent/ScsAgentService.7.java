package com.jaltatia.ScsCommander.services.ScsAgent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.preference.PreferenceManager;
import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCallContext;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ApplicationKillableService;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.security.ProviderInstaller;
import java.security.Provider;
import java.security.Security;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.acra.ErrorReporter;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.renratro.commons.paucparser.messages.complextypes.LogLevel;

public class ScsAgentService extends ApplicationKillableService implements  MyBuddyTracker.MyBuddyTrackerOwner  {

    private static ScsLog Log = new ScsLog(ScsAgentService.class);

    /**
     * One formatter is shared by every instance of this class. Each parse or format call therefore
     * runs inside synchronized (sFormatter).
     */
    private static SimpleDateFormat sFormatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

    private RestClient mRestClient8443;
    private RosterManager mRosterManager;
    private int mServerPort;
    private boolean mValidateCerts;
    private XmppConnectionConfig mXmppConfig;

    private XmppConnection mXmppConnection = null;

    private RestClient mRestClient = null;

    /**
     * Holds one im-info response together with the port it came from. toString leaves out the
     * im-info payload.
     */
    class ImInfoResult{

        private ScsResult mResult;
        private ScsUserImInfo mImInfo;
        private int mPort;

        public ScsResult getResult() {
            return mResult;
        }

        public ScsUserImInfo getImInfo() {
            return mImInfo;
        }

        public int getPort() {
            return mPort;
        }

        public ImInfoResult( ScsResult result , ScsUserImInfo imInfo, int port)
        {
            mResult = result;
            mImInfo=imInfo;
            mPort=port;

        }
        @Override
        public String toString(){

            StringBuilder builder = new StringBuilder();
            builder.append("ScsResult = "+mResult);
            builder.append("      Port  = "+mPort);

            return builder.toString();
        }

    }


    /**
     * Each map is expected to hold the two competing responses, hence the initial capacity of 2.
     */
    private HashMap<Integer,ImInfoResult> imInfoResultData = new HashMap<Integer,ImInfoResult> (2);
    private HashMap<String,ImInfoResult> imInfoResultDataUserEnteredPort = new HashMap<String,ImInfoResult> (2);


    /*
     * Interface to clients who wish to use this service
     */
    public class LocalBinder extends Binder {


        /**
         * Only the host name is passed on to the service.
         */
        public ScsResult connect(String hostName, String userName, String passWord)
        {
            return ScsAgentService.this.connect(hostName);
        }

        public String getServerName()
        {
            return ScsAgentService.this.getServerName();
        }
        public String getUserName()
        {
            return ScsAgentService.this.getUserName();
        }
        public String getPassword()
        {
            return ScsAgentService.this.getPassword();
        }
        public int getServerPort()
        {
            return ScsAgentService.this.getServerPort();
        }
        public boolean getValidateCerts()
        {
            return ScsAgentService.this.getValidateCerts();
        }
        public List<String> getLocalIpAddresses()
        {
            return ScsAgentService.this.getLocalIpAddresses();
        }
        public Date getXmppDisconnectedTimestamp()
        {
            return ScsAgentService.this.getXmppDisconnectedTimestamp();
        }
        public String getXmppDisconnectedStatusString()
        {
            return ScsAgentService.this.getXmppDisconnectedStatusString();
        }
        public ScsResult getXmppDisconnectedErrorCode()
        {
            return ScsAgentService.this.getXmppDisconnectedErrorCode();
        }
        public void setXmppDisconnectedStatusStringAndErrorCode(String status, ScsResult errorCode)
        {
            ScsAgentService.this.setXmppDisconnectedStatusStringAndErrorCode(status, errorCode);
        }
        public Date getXmppConnectedTimestamp()
        {
            return ScsAgentService.this.getXmppConnectedTimestamp();
        }

        public String getXmppConnectedStatusString()
        {
            return ScsAgentService.this.getXmppConnectedStatusString();
        }
        public void setXmppConnectedStatusString(String status)
        {
            ScsAgentService.this.setXmppConnectedStatusString(status);
        }
        public Date getXmppOperationalTimestamp()
        {
            return ScsAgentService.this.getXmppOperationalTimestamp();
        }
        public String getXmppOperationalStatusString()
        {
            return ScsAgentService.this.getXmppOperationalStatusString();
        }
        public void setXmppOperationalStatusString(String status)
        {
            ScsAgentService.this.setXmppOperationalStatusString(status);
        }
        public ScsXmppConnectionState getXmppState() {
            return ScsAgentService.this.getXmppState();
        }

        public boolean isOperational()
        {
            return ScsAgentService.this.isOperational();
        }

        public boolean isConnected()
        {
            return ScsAgentService.this.isConnected();
        }

        public void disconnect()
        {
            ScsAgentService.this.disconnect();
        }

        public String getXmppDomain()
        {
            return ScsAgentService.this.getXmppDomainName();
        }

        public String getMyBuddyJid()
        {
            return ScsAgentService.this.getMyBuddyJid();
        }

        public String getOurFullJid()
        {
            return ScsAgentService.this.getOurFullJid();
        }

        public String getOurBareJid()
        {
            return ScsAgentService.this.getOurBareJid();
        }

        public boolean startChatSession(String sendTo, AbstractChatSession handler)
        {
            return ScsAgentService.this.startChatSession(sendTo, handler);
        }

        public ScsCommandInstance getCommand(String command)
        {
            return ScsAgentService.this.getCommand(command);
        }

        public ScsResult isValidCommand(String command)
        {
            return ScsAgentService.this.isValidCommand(command);
        }

        public ScsResult executeCommand(ScsCommandInstance commandInstance, ScsResultListener callback, int callbackParam)
        {
            return ScsAgentService.this.executeCommand(commandInstance, callback, callbackParam);
        }

        public ScsResult executeCommand(String command, ScsResultListener callback, int callbackParam)
        {
            return ScsAgentService.this.executeCommand(command, callback, callbackParam);
        }

        public ScsResult makeCall(String to, boolean video, ScsCallContext context, ScsResultListener callback, int callbackParam)
        {
            // This overload uses the service's current call facility.
            return ScsAgentService.this.makeCall(to, video, getCallFacility(), context, callback, callbackParam);
        }

        public ScsResult makeCall(String to, boolean video, ScsCallContext context, ScsCallFacility facility, ScsResultListener callback, int callbackParam)
        {
            return ScsAgentService.this.makeCall(to, video, facility, context, callback, callbackParam);
        }

        public ScsResult findUser(String searchTxt, ScsResultListener sCallBack,int callbackParam)
        {
            return ScsAgentService.this.findUser(searchTxt, sCallBack, callbackParam);
        }

        public ScsResult logOnServer (ArrayList<String> categories, LogLevel.LogLevelEnum level, ScsResultListener sCallBack,int callbackParam)
        {
            return ScsAgentService.this.logOnServer(categories, level, sCallBack, callbackParam);
        }
        
        public ScsResult getMissedCalls(ScsResultListener sCallBack,int callbackParam)
        {
            return ScsAgentService.this.getMissedCalls(sCallBack, callbackParam);
        }

        public ScsResult getInboundCalls(ScsResultListener sCallBack,int callbackParam)
        {
            return ScsAgentService.this.getInboundCalls(sCallBack, callbackParam);
        }

        public ScsResult getOutboundCalls(ScsResultListener sCallBack,int callbackParam)
        {
            return ScsAgentService.this.getInboundCalls(sCallBack, callbackParam);
        }

        public ScsResult getCallLogs(ScsResultListener sCallBack,int callbackParam)
        {
            return ScsAgentService.this.getCallLogs(sCallBack,callbackParam);
        }

        public ScsResult clearMissedCallLogs(ScsResultListener listener, ArrayList<CallLogEntry> arrayList,int callbackParam)
        {
            return ScsAgentService.this.clearMissedCallLogs(listener,arrayList,callbackParam);
        }

        public ScsResult clearInboundCallLogs(ScsResultListener listener, ArrayList<CallLogEntry> arrayList,int callbackParam)
        {
            return ScsAgentService.this.clearInboundCallLogs(listener,arrayList,callbackParam);
        }

        public ScsResult getOutboundCalls(ScsResultListener listener, ArrayList<CallLogEntry> arrayList,int callbackParam)
        {
            return ScsAgentService.this.clearOutboundCallLogs(listener,arrayList,callbackParam);
        }


    }


    @Override
    public RosterManager getRosterManager()
    {
        return mRosterManager;
    }

    @Override
    public String getMyBuddyJid()
    {
        // The field is read once into a local variable, so the null check and the call use the
        // same reference even if the field is reassigned meanwhile.
        XmppConnectionConfig config = mXmppConfig;
        if (config != null)
            return config.getMyBuddyJid();
        return null;
    }

    @Override
    public XMPPConnection getXMPPConnection()
    {
        XmppConnection connection = mXmppConnection;
        if (connection != null)
            return connection.getConnection();
        return null;
    }

    public String getXmppDomainName()
    {
        XmppConnectionConfig config = mXmppConfig;
        if (config != null)
            return config.getXmppServer();
        return null;
    }

    public String getMyBuddyName()
    {
        if (mXmppConfig != null)
            return StringUtils.parseName(getMyBuddyJid());
        return null;
    }

    public String getOurFullJid()
    {
        XmppConnectionConfig config = mXmppConfig;
        if (config != null)
            return config.getFullJid();
        return null;
    }

    public String getOurBareJid()
    {
        return StringUtils.parseBareAddress(getOurFullJid());
    }

    public boolean becomeVisible()
    {
        Log.d("ScsCommander", "becomeVisible");
        Presence presence = new Presence(Presence.Type.available);
        // Presence is sent only while the connection reports itself connected. Otherwise this
        // returns false without sending.
        return mXmppConnection.isConnected() && ScsResult.SCS_OK == mXmppConnection.sendPacket(presence);
    }

    @Override
    public void onMyBuddyKeepaliveFailed()
    {
        Log.d("ScsCommander", "onMyBuddyKeepaliveFailed");
        // The reason is recorded first, so it is already in place when onXmppLost runs.
        setXmppDisconnectedStatusStringAndErrorCode(getString(R.string.connection_error_mybuddy_not_responding),
                ScsResult.SCS_SERVICE_UNAVAILABLE);
        onXmppLost();
    }

    public void setServerPort(int port)
    {
        // The port is also attached as custom data to crash reports.
        ErrorReporter.getInstance().putCustomData("UCCServerPort", Integer.toString(port));
        mServerPort = port;
    }

    public int getServerPort()
    {
        return mServerPort;
    }

    public boolean getValidateCerts()
    {
        return mValidateCerts;
    }

    public void setValidateCerts(boolean validateCerts)
    {
        // The flag is also attached as custom data to crash reports.
        ErrorReporter.getInstance().putCustomData("UCCValidateCerts", Boolean.toString(validateCerts));
        mValidateCerts = validateCerts;
    }

    private Date getTimestampFromSharedPreference(String prefKey)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ScsCommander.getInstance().getApplicationContext());
        Date date = null;
        String value = prefs.getString(prefKey, null);
        // A missing preference yields null. A value that fails to parse is logged and also yields
        // null.
        if (value != null) {
            // SimpleDateFormat is not thread safe
            synchronized (sFormatter) {
                try {
                    date = sFormatter.parse(value);
                } catch (ParseException e) {
                    Log.e("ScsCommander", "getDateFromSharedPreference failed to parse " + value + " from pref " + prefKey);
                }
            }
        }
        return date;
    }

    /**
     * Writes the current time only when the preference is missing or empty, so the first timestamp
     * stays until clearTimestampSharedPreference removes it. Returns true only when something was
     * written.
     */
    private boolean saveTimestampSharedPreferenceIfCleared(String prefKey)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ScsCommander.getInstance().getApplicationContext());
        String value = prefs.getString(prefKey, null);
        if (value != null && value.length() != 0)
            return false;

        synchronized (sFormatter) {
            String now = sFormatter.format(Calendar.getInstance().getTime());
            // commit() writes synchronously, so the value is stored before this method returns.
            prefs.edit().putString(prefKey, now).commit();
            return true;
        }
    }

    /**
     * Removing the key lets saveTimestampSharedPreferenceIfCleared write a fresh time on its next
     * call.
     */
    private void clearTimestampSharedPreference(String prefKey)
    {
        PreferenceManager.getDefaultSharedPreferences(ScsCommander.getInstance().getApplicationContext()).edit()
                .remove(prefKey).commit();
    }

    /**
     * Alternates the application-level port: 8443 or 9443 becomes 8444, and anything else, 8444
     * included, becomes 9443. Only ScsCommander is updated here, not mServerPort. The log line
     * reads getServerPort() again, so it shows this service's value.
     */
    private void togglePort()
    {
        int serverPort = getServerPort();
        int newPort = 9443;
        if (serverPort == 8443 || serverPort == 9443)
            newPort = 8444;
        Log.d("togglePort():::  port toggled from  " + getServerPort() + " to " + newPort);
        ScsCommander.getInstance().setServerPort(newPort);
    }



    public void onConcurrentImInfoResponse(ScsResult result,  ScsUserImInfo imInfo , int callbackParam, int port)
    {

        ImInfoResult imInfoResult = new ImInfoResult(result,imInfo,port);

        // The 8443 client is dropped once its answer has arrived.
        if (port == 8443 )
            mRestClient8443 = null;

        // save the response of this port
        imInfoResultData.put(port,imInfoResult);

        Log.d("==== onConcurrentImInfoResponse( ):  size = " + imInfoResultData.size() + "   response" + " => " + imInfoResult.toString());

        // Resolution waits until a response has been stored for two ports. The map is keyed by
        // port, so a repeated response from one port replaces the earlier one and does not count
        // twice.
        if ( imInfoResultData.size() == 2 ) {

            ImInfoResult result9443 = imInfoResultData.get(9443);
            ImInfoResult result8443 = imInfoResultData.get(8443);

            ScsResult result9443Response = result9443.getResult();
            ScsResult result8443Response = result8443.getResult();

            // If both ports returned the same result, the 9443 entry is reported and the stored
            // server port is left as it is.
            if (result9443Response == result8443Response) {
                onImInfoResult(result9443.getResult(), result9443.getImInfo());
            } else if (isPositiveResponse(result9443Response)) {

                Log.d("==== onConcurrentImInfoResponse( ): Resultant port 9443 isPositiveResponse " + result9443Response);
                onImInfoResult(result9443Response, result9443.getImInfo());

            } else if (isPositiveResponse(result8443Response)) {

                // Only a win for 8443 rewrites the port used for reconnection, both in
                // ScsCommander and in this service.
                setValidPortForReconnection(8443);
                onImInfoResult(result8443Response, result8443.getImInfo());
                Log.d("==== onConcurrentImInfoResponse( ): Resultant port 8443  isPositiveResponse " + result8443Response);
            } else {

                Log.d("==== onConcurrentImInfoResponse( ): Else case 8443 " + result8443Response + "  9443 " + result9443Response);

                // When both are negative and 9443 could not send its request, 8443's failure is
                // reported and 8443 is kept. When 8443 could not send, 9443's failure is reported.
                // In every other case 9443's result is used.
                if ( result9443Response == ScsResult.SCS_SEND_MESSAGE_FAILED) {
                    setValidPortForReconnection(8443);
                    onImInfoResult(result8443Response, result8443.getImInfo());
                    Log.d("==== onConcurrentImInfoResponse( ): Resultant port 8443  ");
                } else if  ( result8443Response == ScsResult.SCS_SEND_MESSAGE_FAILED) {
                    onImInfoResult(result9443Response, result9443.getImInfo());
                    Log.d("==== onConcurrentImInfoResponse( ): Resultant port 9443  ");
                } else {
                    Log.d(" ==== onConcurrentImInfoResponse( ): Final else resultant port 9443 both response are negative");
                    onImInfoResult(result9443Response, result9443.getImInfo());
                }
            }
        }
    }

    /**
     * Both requests are needed when the default port is chosen or when the user specified a port
     * in settings. Otherwise a single request goes to one port.
     */
    boolean isParallelRequestRequired()
    {
        // this is case where user has chosen default server port - ( it will both 8443 and 9443 port)
        if ( ScsCommander.getInstance().isDefaultServerPort() == true || ScsCommander.getInstance().isUserSpecifiedPortInSettings() == true ) {
            return (true); // both port 8443 and 9443 request
        }


        return (false); // point to port 8443 or 9443 port
    }



    /**
     * Keeps the application-level port and this service's port in step.
     */
    private void setValidPortForReconnection(int port)
    {
        ScsCommander.getInstance().setServerPort(port);
        setServerPort(port);

    }




    /**
     * Positive here includes failures such as SCS_UNAUTHORIZED, SCS_NO_LICENSE and
     * SCS_INVALID_CERTIFICATE. A rejected login on one port therefore still wins over a result
     * outside this list on the other port.
     */
    private boolean isPositiveResponse(ScsResult result)
    {
        switch(result)
        {
            case SCS_OK:
            case SCS_UNAUTHORIZED:
            case SCS_NO_LICENSE:
            case SCS_PASSWORD_WAS_RESET:
            case SCS_CLIENT_INCOMPATIBLE:
            case SCS_INVALID_CERTIFICATE:
            case SCS_SERVICE_UNAVAILABLE:
                return( true );

            default:
                break;
        }
        return( false );
    }

    private boolean isSecondaryServerDetailsAvailable()
    {
        String secondaryServer=ScsCommander.getInstance().getSecondaryServerName();
        if( secondaryServer != null && secondaryServer.length() > 0 )
            return true;
        return false;
    }

    /**
     * A plain host-connect failure triggers toggling only when no secondary server name is
     * configured. Otherwise that failure is not treated as a toggling case.
     */
    private boolean isPortTogglingCase(ScsResult result  )
    {


        if ( result == ScsResult.SCS_NOT_FOUND )
            return (true);

        if ( result == ScsResult.SCS_NO_ROUTE_TO_HOST_EXCEPTION )
             return (true);

        if ( result == ScsResult.SCS_CONNECT_TIMEOUT_EXCEPTION)
            return (true);

        if ( result == ScsResult.SCS_HOST_CONNECT_EXCEPTION && !isSecondaryServerDetailsAvailable())
            return (true);

        return (false);
    }


    public void onConcurrentImInfoResponseForUserEnteredPort(ScsResult result,  ScsUserImInfo imInfo , int callbackParam, int port,String loginUser )
    {
        Log.d("onConcurrentImInfoResponseForUserEnteredPort() begins : prefix  - " + loginUser + " port : " + port);
        ImInfoResult imInfoResult = new ImInfoResult(result,imInfo,port);

        // save the response of this REST prefix
        imInfoResultDataUserEnteredPort.put(loginUser, imInfoResult);

        Log.d("onConcurrentImInfoResponseForUserEnteredPort( ):  result map size = " + imInfoResultDataUserEnteredPort.size() + "   response" + " => " + imInfoResult.toString());

        // Both REST prefixes must have answered before anything is decided. The map is keyed by
        // the loginUser string, so the two lookups below find entries only when the callers pass
        // exactly these two paths.
        if ( imInfoResultDataUserEnteredPort.size() == 2 ) {

            ImInfoResult inkabaServerResult = imInfoResultDataUserEnteredPort.get("/inkaba/user/my/im-info");
            ImInfoResult sipxServerResult = imInfoResultDataUserEnteredPort.get("/sipxconfig/rest/my/im-info");

            // Despite their names, result9443Response holds the inkaba result and
            // result8443Response the sipxconfig result, both for the same user-entered port.
            ScsResult result9443Response = inkabaServerResult.getResult();
            ScsResult result8443Response = sipxServerResult.getResult();

            if (result9443Response == result8443Response) {
                Log.d("onConcurrentImInfoResponseForUserEnteredPort( ): both inkaba server and sipxConfig server IM Response  is same " + result9443Response + "for user entered port : " + port );
                onImInfoResult(inkabaServerResult.getResult(), inkabaServerResult.getImInfo());
            } else if (isPositiveResponse(result9443Response)) {

                Log.d("onConcurrentImInfoResponseForUserEnteredPort( ): [inkaba server] IM Response " + result9443Response + "for user entered port : " + port);
                // The winning prefix is stored only in these two positive branches. Equal results
                // and the fallback branches below leave the stored prefix unchanged.
                ScsCommander.getInstance().setUserEnteredPortRestPrefix("/inkaba/user/my/im-info");
                onImInfoResult(result9443Response, inkabaServerResult.getImInfo());

            } else if (isPositiveResponse(result8443Response)) {

                ScsCommander.getInstance().setUserEnteredPortRestPrefix("/sipxconfig/rest/my/im-info");
                onImInfoResult(result8443Response, sipxServerResult.getImInfo());
                Log.d("onConcurrentImInfoResponseForUserEnteredPort( ): [SipxConfig server] IM Response " + result8443Response + "for user entered port : " + port);
            } else {

                Log.d("onConcurrentImInfoResponseForUserEnteredPort( ): Else case SipxConfig " + result8443Response + "  Inkaba server IM result " + result9443Response);

                if ( result9443Response == ScsResult.SCS_SEND_MESSAGE_FAILED) {
                    onImInfoResult(result8443Response, sipxServerResult.getImInfo());
                    Log.d("onConcurrentImInfoResponseForUserEnteredPort( ): Inkaba server IM response is SCS_SEND_MESSAGE_FAILED  ");
                } else if  ( result8443Response == ScsResult.SCS_SEND_MESSAGE_FAILED) {
                    onImInfoResult(result9443Response, inkabaServerResult.getImInfo());
                    Log.d("onConcurrentImInfoResponseForUserEnteredPort( ): SipXConfig server IM response is SCS_SEND_MESSAGE_FAILED ");
                } else {
                    Log.d("onConcurrentImInfoResponseForUserEnteredPort( ): Final else case - both Inkaba and SipxConfig server response are negative");
                    onImInfoResult(result9443Response, inkabaServerResult.getImInfo());
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START_STICKY asks Android to recreate the service after it is killed. On such a restart
        // the intent may be null, which is not a problem here because the intent is ignored.
        return START_STICKY;
    }


    /**
     * Makes sure the GmsCore_OpenSSL security provider is registered through Google Play services,
     * and rebuilds the REST client once it is.
     */
    class GmsCoreOpenSslInstaller implements ProviderInstaller.ProviderInstallListener
    {
          private final String GMS_SECURITY_PROVIDER_NAME = "GmsCore_OpenSSL";

          private boolean isGmsProviderAvailable()
          {
              boolean isAvailable = false;

              // The search stops at the first provider whose name matches.
              for (Provider provider : Security.getProviders())
              {
                  Log.i("ScsCommander", " isGmsProviderAvailable( ) provider name =  "+provider.getName());
                  if ( provider != null && provider.getName().equals(GMS_SECURITY_PROVIDER_NAME)) {
                      isAvailable = true;
                      break;

                  }
              }
              return(isAvailable);
          }

        void installGmsProvider()
        {
            Log.i("ScsCommander", "installGmsProvider( )");
            if (!isGmsProviderAvailable())
                ProviderInstaller.installIfNeededAsync(getContext(), this);
            Log.i("ScsCommander","installGmsProvider( ) ::: Google Play Service version is - " +  GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_VERSION_CODE);
            Log.i("ScsCommander","installGmsProvider( ) ::: DEVICE BRAND = " + Build.BRAND + " DEVICE NAME =  " + Build.DEVICE + "OS VERSION " + Build.VERSION.RELEASE + "VERSION CODE " + Build.VERSION.SDK_INT);
        }

        /**
         * Called when the provider is up-to-date and ready for use. The REST client is
         * recreated so that it uses the installed provider.
         */
        @Override
        public void onProviderInstalled() {

            Log.i("ScsCommander","onProviderInstalled() ");

            // The previous client is shut down before it is replaced, so two clients are not left
            // alive at once.
            if ( mRestClient != null )
            {
                mRestClient.shutdownClient();

                Log.i("ScsCommander", "onProviderInstalled() shuttingdown() restclient and reinitializing it");
            }

            mRestClient = new RestClient(getContext(), ScsAgentService.this);
        }

        /**
         * Called when the provider cannot be installed or is not up-to-date. Shows the
         * Google Play services error notification for the given code.
         *
         * @param errorCode the error code passed to {@link GooglePlayServicesUtil#showErrorNotification}.
         * @param intent    the intent to start in order to resolve the issue. This may be null.
         */
        @Override
        public void onProviderInstallFailed(final int errorCode, Intent intent)
        {

            Log.i("ScsCommander","onProviderInstallFailed( ) showErrorNotification ");

            GooglePlayServicesUtil.showErrorNotification(errorCode, getApplicationContext());
        }
    }

}
