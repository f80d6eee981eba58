package com.jaltatia.ScsCommander;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsUserImInfo;
import com.jaltatia.ScsCommander.services.ScsAgent.ServerInformation;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

/**
 * On application start, determine if a native crash occurred for this process during the last application run.
 *
 */
public class NativeCrashReportManager implements CommanderMgrComponentIf {
    private static ScsLog Log = new ScsLog(NativeCrashReportManager.class);
    /**
     * logcat -d dumps the current buffer and exits. DEBUG is shown at verbose, libc at warning and
     * above, and all other tags are silenced.
     */
    private static final String COMMAND = "logcat -d DEBUG:V libc:W *:S";

    /**
     * Preference key for the previous run's process id, stored as a string.
     */
    private static final String LAST_SAVED_PID = "LAST_SAVED_PID";

    /**
     * Thread for crash report processing occurrence.
     */
    private Thread mThread;


    /**
     * Constructor
     */
    NativeCrashReportManager(ScsCommander commander) {
        Log.d("ScsCommander", "ctor");

        // the check runs in a background thread
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                doWork();
            }
        }, "NativeCrashReportExecutor");
        mThread.start();
    }

    @Override
    public String getComponentName() {
        return NativeCrashReportManager.class.getSimpleName();
    }

    /**
     * Performed in a background thread.
     */
    private void doWork() {
        // An empty value means no previous run was recorded, so detection is skipped.
        String lastPid = readLastPid();
        Log.d("ScsCommander", "doWork " + lastPid);

        if (!lastPid.isEmpty() && identifyNativeCrash(lastPid)) {
            Log.d("ScsCommander", "onApplicationStarted found process crash " + lastPid);
            // A synthetic exception carries the old pid into a silent report.
            ScsCommander.getInstance().generateSilentReport(new Exception(
                    "Native crash found for pid " + lastPid ));
        }

        // The save must come after the check, because it overwrites the pid being looked up.
        saveCurrentPid();
    }


    /**
     * Saves launching process ID.
     * Located in application preferences.
     */
    private void saveCurrentPid() {
        String currentPid = Integer.toString(android.os.Process.myPid());
        Log.d("ScsCommander", "saveCurrentPid " + currentPid);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ScsCommander.getInstance());
        // commit() writes synchronously, which is acceptable on this background thread.
        pref.edit().putString(LAST_SAVED_PID, currentPid).commit();
    }

    /**
     * Identifies native process termination.
     * @param lastPid last saved process ID
     */
    private boolean identifyNativeCrash(String lastPid) {
        Log.d("ScsCommander", "identifyNativeCrash " +
                lastPid);

        String applicationName = ScsCommander.getInstance().getPackageName();
        Log.d("ScsCommander", "identifyNativeCrash " +
                applicationName);

        boolean result = false;
        // The old pid must stand alone, not as part of a longer number or a timestamp.
        Pattern pidPattern = Pattern.compile("(?<![\\d.:])" + Pattern.quote(lastPid) + "(?![\\d.:])");
        java.lang.Process process = null;
        BufferedReader bufReader = null;

        try {
            process = Runtime.getRuntime().exec(
                    COMMAND);
            InputStreamReader reader = new InputStreamReader(
                    process.getInputStream());
            bufReader = new BufferedReader(reader);

            String line;

            while (((line = bufReader.readLine()) != null)) {
                Log.d("ScsCommander", "identifyNativeCrash line: "
                        + line);

                // A line matches if it holds both the package name and the
                // old pid, or the old pid and "Fatal".
                boolean hasPid = pidPattern.matcher(line).find();
                if ((line.contains(applicationName) && hasPid)
                        || (hasPid && line.contains("Fatal"))) {
                    Log.d("ScsCommander", "identifyNativeCrash match: "
                            + line);
                    result = true;
                    // One matching line is enough.
                    break;
                }
            }

            bufReader.close();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("ScsCommander", "identifyNativeCrash exception " + e.getMessage());
        } finally {
            if (bufReader != null) {
                try {
                    bufReader.close();
                } catch (IOException e) {
                    Log.e("ScsCommander", "identifyNativeCrash close exception " + e.getMessage());
                }
            }
            if (process != null) {
                try {
                    process.getErrorStream().close();
                } catch (IOException e) {
                    Log.e("ScsCommander", "identifyNativeCrash close exception " + e.getMessage());
                }
                process.destroy();
            }
        }

        return result;
    }

    /**
     * This function returns the last process ID, with which the app was lastly launched
     * or empty line of last launched process is not set (which means application was launched for the first time).
     * @return string of last app process ID.
     */
    private String readLastPid() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ScsCommander.getInstance());

        // The empty-string default signals a first launch to doWork.
        return pref.getString(LAST_SAVED_PID, "");
    }

    @Override
    public void onApplicationStarted(ScsCommander aApplication) {
        // run in background thread
    }

    @Override
    public void onUserImInfoObtained(ScsCommander aApplication, ScsUserImInfo anInfo) {
        // nothing
    }

    @Override
    public void onNetworkConnected(ScsCommander aApplication) {
        // nothing
    }

    @Override
    public void onNetworkDisconnected(ScsCommander aApplication) {
        // nothing
    }

    @Override
    public void onScsAgentServiceBound(ScsCommander aApplication, ScsAgentService.LocalBinder service) {
        // nothing
    }

    @Override
    public void onScsAgentServiceUnbound(ScsCommander aApplication) {
        // nothing
    }

    @Override
    public void onXmppConnected(ScsCommander aApplication, XmppConnection connection, boolean initialized) {
        // nothing
    }

    @Override
    public void onApplicationReconnect(ScsCommander aApplication, ScsAgentService.LocalBinder service) {
        // nothing    
    }

    @Override
    public void onXmppDisconnected(ScsCommander aApplication) {
        // nothing    
    }

    @Override
    public void onApplicationShutdown(ScsCommander aApplication, ScsCommander.AppShutdownOrigin cause) {
        // nothing
    }

    @Override
    public boolean onApplicationSettingsChanged(ScsCommander aApplication) {
        return false;
    }

    @Override
    public void onAppOperational(ScsCommander aApplication, ServerInformation serverInformation) {
        // nothing
    }

    @Override
    public void onApplicationRestarted(ScsCommander aApplication) {
        // nothing
    }

    @Override
    public void onMediaMounted(ScsCommander aApplication) {
        // nothing
    }

    @Override
    public void onMediaUnMounted(ScsCommander aApplication) {
        // nothing
    }
}
