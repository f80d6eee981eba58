package com.jaltatia.ScsCommander.utils;

import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;

/**
 * <p>This class is used to determine what REST command to be send via http by the client to the server.
 * As of now there are two port number that SCS Commander (IM Portal) supported
 * Thus we need to send appropriate REST command for respective port number.
 * It depends on whether user has entered port number explicitly or not.</p>
 */
public class RestCommandUtil
{

    public static final String BEGIN_URL_FOR_9443 = "/inkaba/user/my/";
    public static final String BEGIN_URL_FOR_8444 = "/sipxconfig/rest/my/";
    public static final String IM_INFO = "im-info";
    public static final String SIP_INFO = "sip-info";
    public static final String CONTACT_INFO = "contact-information";
    public static final String CHANGE_PASSWORD_FOR_9443 = "/inkaba/user/changePassword?newPassword=";
    public static final String CHANGE_PASSWORD_FOR_8444 = "/rest/changePassword?newPassword=";
    private static String prefix  = BEGIN_URL_FOR_9443; //initialize default to 9443 port number
    private static ScsLog Log = new ScsLog(RestCommandUtil.class);

    /**
     * <p>Here we have created enum of all RestCommand which needs to be sent to the server.</p>
     */
    public enum RestCommand
    {
        /**
         * <p><b>IM_INFO:</b> Holds IM related information of user e.g. IM Alias</p>
         * <p><b>SIP_INFO:</b> Holds SIP related information of user e.g. SIP ID</p>
         * <p><b>CONTACT_INFO:</b> Holds Corporate Contact information of user</p>
         * <p><b>CHANGE_PASSWORD:</b> Rest Command for changing password</p>
         */
        IM_INFO,SIP_INFO,CONTACT_INFO,CHANGE_PASSWORD;
    }

    /**
     * <p>This method return url which is needed to send to the server.</p>
     * <p>there are two forms different clients need to send in request.</p>
     * @param - RestCommand which needs to be sent to server for url generation
     * @return -url for particular rest command
     */
    public static String getCommand(RestCommand command)
    {
    	ScsCommander settings = ScsCommander.getInstance();
        boolean usePort8444 = false;

        //When user has not entered port explicitly lets initialize it to 9443,
        //unless the configured server port is 8444.
        if(!settings.isUserSpecifiedPortInSettings())
        {
            //initialize to 9443 as default port number
            prefix = BEGIN_URL_FOR_9443;
            if(settings.getServerPort() == 8444)
            {
                usePort8444 = true;
                prefix = BEGIN_URL_FOR_8444;
            }
        }
        //when user has entered port explicitly
        else if (settings.isUserSpecifiedPortInSettings() && settings.getUserEnteredPortRestPrefix()!=null)
        {
            //initialize to the prefix for the user entered port number
            prefix = settings.getUserEnteredPortRestPrefix();
            usePort8444 = prefix.startsWith(BEGIN_URL_FOR_8444);
        }

        StringBuffer bufCommand = new StringBuffer(prefix);

        switch(command)
        {
            case IM_INFO:
                bufCommand.append(IM_INFO);
                break;

            case SIP_INFO:
                bufCommand.append(SIP_INFO);
                break;

            case CONTACT_INFO:
                bufCommand.append(CONTACT_INFO);
                break;

            case CHANGE_PASSWORD:
                bufCommand.delete(0, bufCommand.length());
                if(usePort8444)
                {
                    bufCommand.append(CHANGE_PASSWORD_FOR_8444);

                }
                else
                {
                    bufCommand.append(CHANGE_PASSWORD_FOR_9443);
                }
                break;
        }
        Log.i("ScsCommander","getCommand :: command :"+bufCommand.toString());
        return bufCommand.toString();
    }

}
