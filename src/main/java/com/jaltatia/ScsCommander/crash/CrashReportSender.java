/*
 * Writes each report that the ACRA library passes to send() into its own XML properties file, then
 * broadcasts an intent announcing the new report. send() first checks the custom data for a
 * logless marker. Logless reports go to the analytics directory after several bulky or sensitive
 * fields are removed; all other reports go to the crash directory. In both cases the fallback
 * directory is used when the primary one is null. The file name combines the constructor's prefix,
 * a process id parsed from the custom data and a timestamp. Failing to pick a directory, or to
 * create or write the file, ends in ReportSenderException.
 */
package com.jaltatia.ScsCommander.crash;

import android.content.Intent;

import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

/**
 * Stores every crash report to file
 */
public class CrashReportSender implements ReportSender {

    // Static Services
    private static ScsLog Log = new ScsLog(CrashReportSender.class);

    private ScsCommander mApp;
    private String mDestFileNamePrefix;

    /**
     * SimpleDateFormat is not thread-safe, so this shared static instance is only used inside a
     * synchronized block. Resolution is one second, so two reports from the same process within
     * that second get the same name, and the second one is rejected by the exists check in send.
     */
    private static SimpleDateFormat mDateFormatter = new SimpleDateFormat(
            "yy_MM_dd_HH_mm_ss");

    public CrashReportSender(String crashFileName) {
        Log.d("ScsCommander", "ctor " + crashFileName);
        mDestFileNamePrefix = crashFileName;
        // The application instance is fetched once and used later for directory lookup and the
        // broadcast.
        mApp = ScsCommander.getInstance();
    }

    /**
     * Send report to crash directory
     */
    @Override
    public void send(CrashReportData report) throws ReportSenderException {

        Log.i("ScsCommander",
                "send report "
                        + report.getProperty(ReportField.REPORT_ID));

        String dirPath = null;

        // For logless reports the fields are removed from the report object itself, before it is
        // copied out below, so only the remaining fields reach the file.
        if (isLoglessReport(report)) {
            dirPath = mApp.getAnalyticsDirectory();
            if (dirPath != null) {
                Log.d("ScsCommander", "send AnalyticsDir is " + dirPath);
            }
            else {
                dirPath = mApp.getFallbackAnalyticsDirectory();
                Log.w("ScsCommander", "send AnalyticsDir is null - use fallback " + dirPath);
            }

            // Remove all unneccessery fields from report
            report.remove(ReportField.SETTINGS_SYSTEM);
            report.remove(ReportField.SETTINGS_SECURE);
            report.remove(ReportField.STACK_TRACE);
            report.remove(ReportField.INITIAL_CONFIGURATION);
            report.remove(ReportField.LOGCAT);
            report.remove(ReportField.DUMPSYS_MEMINFO);
            report.remove(ReportField.SHARED_PREFERENCES);
        }
        else {
            dirPath = mApp.getCrashDirectory();
            if (dirPath != null) {
                Log.d("ScsCommander", "send crashDir is " + dirPath);
            } else {
                dirPath = mApp.getFallbackCrashDirectory();
                Log.w("ScsCommander", "send crashDir is null - use fallback " + dirPath);
            }
        }

        // Reached only when both the primary and the fallback getter of the chosen branch returned
        // null.
        if (dirPath == null) {
            Log.w("ScsCommander", "send crashDir and fallback are null");
            throw new ReportSenderException("Crash directory and fallback are both null", null);
        }

        String destFileName = getDestFileName(dirPath, report);
        Log.w("ScsCommander", "send " + destFileName);

        // Create report file
        java.io.File file = new java.io.File(destFileName);
        // An existing file is never overwritten; the report is refused instead.
        if (file.exists()) {
            throw new ReportSenderException("File exists " + destFileName, null);
        }

        try
        {
            file.createNewFile();
        } catch (java.io.IOException e) {
            Log.e("ScsCommander", "send " + e.getMessage());
            e.printStackTrace();
            throw new ReportSenderException("Can not create file " + destFileName, e);
        }

        java.io.FileOutputStream fos = null;
        try {
            fos = new java.io.FileOutputStream(file);
        } catch (FileNotFoundException e) {
            Log.e("ScsCommander", "send " + e.getMessage());
            e.printStackTrace();
            throw new ReportSenderException("File not found " + destFileName, e);
        }

        try {
            // Copy the report into properties that can be stored as XML
            java.util.Properties outReport = new java.util.Properties();
            // Null values are skipped because Properties, a Hashtable, throws NullPointerException
            // on them. Keys are the ReportField names.
            for (java.util.Map.Entry<ReportField, String> field : report.entrySet()) {
                if (field.getValue() != null) {
                    outReport.setProperty(field.getKey().toString(), field.getValue());
                }
            }

            Log.d("ScsCommander", "send size " + outReport.size());
            outReport.storeToXML(fos, null);

            fos.close();

        } catch (java.io.IOException e) {
            Log.e("ScsCommander", "send " + e.getMessage());
            e.printStackTrace();
            // The stream is closed on the error path as well, so it is released before the
            // exception propagates.
            try {
                fos.close();
            } catch (java.io.IOException closeError) {
                // Ignored, the store failure is reported below
            }
            throw new ReportSenderException("Store to file failed for " + destFileName, e);
        }

        // Broadcast new report
        Intent intent = new Intent("com.jaltatia.ScsCommander.CrashReportManager.NewReport");
        // Reached only after the file has been fully written, since every earlier failure throws.
        mApp.sendBroadcast(intent);

    }

    /**
     * Report is logless if U.C.C. custom data contains "UCCLoglessTroubleReport = true"
     * @param report report to check
     * @return true if logless report
     */
    private boolean isLoglessReport(CrashReportData report) {
        String customData = report.getProperty(ReportField.CUSTOM_DATA);
        if (customData != null) {
            // This is a plain substring match, so the marker must have exactly one space on each
            // side of "="; for example "UCCLoglessTroubleReport=true" does not count as logless.
            if (customData.contains("UCCLoglessTroubleReport = true") == true) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns destination file name, regenerated throughout of this call
     * @param dirPath - base directory path
     * @return full file path
     */
    private String getDestFileName(String dirPath, CrashReportData report) {

        String procId = retrieveCrashedProcessId(report);

        // A missing id becomes "unknown", so the name keeps the same number of parts.
        if (procId == null) {
            procId = "unknown";
        }

        Date date = Calendar.getInstance().getTime();
        String dateStr = null;
        synchronized (mDateFormatter) {
            dateStr = mDateFormatter.format(date);
        }

        // Example: prefix "crash", id "1234" and directory "/d" give "/d/crash_1234_" followed by
        // the yy_MM_dd_HH_mm_ss timestamp and ".xml".
        return dirPath + File.separator
                + mDestFileNamePrefix + "_" + procId + "_" + dateStr + ".xml";
    }

    private String retrieveCrashedProcessId(CrashReportData report) {
        String procId = null;

        String customData = report.getProperty(ReportField.CUSTOM_DATA);
        if (customData != null) {
            // The delimiters are '=', newline and space, so "UCCProcessId = 1234\n" splits into
            // "UCCProcessId" and "1234". The key match ignores case, the token right after the
            // first matching key becomes the id, and the loop stops there.
            StringTokenizer st = new StringTokenizer(customData, "=\n ");
            while(st.hasMoreTokens()) {
                String key = st.nextToken();
                if (key != null) {
                    if (key.equalsIgnoreCase("UCCProcessId")) {
                        try {
                            procId = st.nextToken();
                        }
                        catch (NoSuchElementException e) {
                            Log.e("ScsCommander", "retrieveCrashedProcessId custom data misformed: " + customData);
                            break;
                        }
                        break;
                    }
                }
            }

            if (procId == null) {
                Log.e("ScsCommander", "retrieveCrashedProcessId no ProcessId in custom data: " + customData);
            }

        } else {
            Log.e("ScsCommander", "retrieveCrashedProcessId no custom data");
        }

        return procId;
    }

}
