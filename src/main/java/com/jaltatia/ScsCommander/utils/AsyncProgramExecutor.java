/*
 * Runs a command line in a separate process from a worker thread and reports start, failure and
 * exit code to an optional client. Process gives no pid, so the pid is found by running ps and
 * matching a line owned by this app's uid whose parent is this process and whose name equals the
 * command's first token. Optional redirector threads copy stdout and stderr to files. terminate()
 * shares the object lock with the exec step, so a terminate before exec cancels the run and one
 * after it destroys the process.
 */
package com.jaltatia.ScsCommander.utils;

import com.jaltatia.ScsCommander.logging.ScsLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public class AsyncProgramExecutor 
{
  private static ScsLog Log = new ScsLog(AsyncProgramExecutor.class);
  
  private final String mCommand;
  private final AsyncProgramExecutorClient mClient;
  private String mRedirectOutputFileName;
  private String mRedirectErrorsFileName;
  private Process mProcess;
  private Thread mThread;
  /**
   * Read and written only under this object's lock, together with the mProcess assignment.
   */
  private boolean mTerminated;

  public static interface AsyncProgramExecutorClient
  {
    public void onCommandExecutionStarted(int pid);
    public void onCommandExecutionError();
    public void onCommandExecutionFinished(int exitCode);
  }

  public AsyncProgramExecutor(final String command, final AsyncProgramExecutorClient client)
  {
    Log.d("ScsCommander", "AsyncProgramExecutor " + command);
    mCommand = command;
    mClient = client;
  }

  public void setRedirectOutputToFile(String fileName)
  {
    mRedirectOutputFileName = fileName;
  }

  public void setRedirectErrorsToFile(String fileName)
  {
    mRedirectErrorsFileName = fileName;
  }

  /**
   * The worker reads the redirect file names after exec, so set them before calling start().
   */
  public void start()
  {
    mThread = new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        threadRun();
      }
    }, "ProgramExecutor");
    mThread.start();
  }

  private void threadRun()
  {
    Log.d("ScsCommander", "AsyncProgramExecutor run: " + mCommand);
    try
    {
      // With exec inside the lock, terminate() sees either no process, which cancels the run, or
      // the started process, which it destroys.
      synchronized (this)
      {
        // A terminate() that came before exec cancels the run.
        if (mTerminated)
        {
          return;
        }
        mProcess = Runtime.getRuntime().exec(mCommand);
      }
    }
    catch (IOException ioe)
    {
      ioe.printStackTrace();
      if (mClient != null)
      {
        mClient.onCommandExecutionError();
      }
      return;
    }
    catch (SecurityException se)
    {
      se.printStackTrace();
      if (mClient != null)
      {
        mClient.onCommandExecutionError();
      }
      return;
    }

    int pid = detectPidOfNewProcess(mCommand);
    // A pid of 0 means no ps line matched. This is reported as an error, even though the process
    // was already started.
    if (pid == 0)
    {
      Log.e("ScsCommander", "AsyncProgramExecutor unable to find pid cmd: " + mCommand);
      if (mClient != null)
      {
        mClient.onCommandExecutionError();
      }
      return;
    }
    else
    {
      if (mClient != null)
      {
        mClient.onCommandExecutionStarted(pid);
      }

      if (mRedirectOutputFileName != null)
      {
        (new InputStreamRedirectorThread(mProcess.getInputStream(), mRedirectOutputFileName)).start();
      }
      if (mRedirectErrorsFileName != null)
      {
        (new InputStreamRedirectorThread(mProcess.getErrorStream(), mRedirectErrorsFileName)).start();
      }

      // Loops because terminate() interrupts this thread, which makes waitFor() throw. The loop
      // ends only once exitValue() stops throwing.
      while (isRunning())
      {
        try
        {
          mProcess.waitFor();
        }
        catch (InterruptedException ex)
        {
        }
      }
      if (mClient != null && ! isRunning())
      {
        mClient.onCommandExecutionFinished(mProcess.exitValue());
      }
      Log.d("ScsCommander", "AsyncProgramExecutor finished: " + mCommand);
    }
  }

  private static int detectPidOfNewProcess(String cmd)
  {
    // Only the first whitespace token is compared with ps's NAME column. For example,
    // "/system/bin/foo -x" is matched as "/system/bin/foo".
    String baseCmd = (new StringTokenizer(cmd)).nextToken();
    return detectPidOfProcess(baseCmd, true, 0);
  }

  private static int detectPidOfOrphanProcess(String cmd)
  {
    Log.d("ScsCommander", "detectPidOfOrphanProcess : " + cmd);
    String baseCmd = (new StringTokenizer(cmd)).nextToken();
    return detectPidOfProcess(baseCmd, false, 0);
  }

  /**
   * Scans ps output until the first non-zero pid. When pidToBeSureItsNot is non-zero, only that
   * exact pid is accepted, and other matches are reset so scanning continues. Example: for pid
   * 1234 with matching lines for 999 and 1234, 999 is rejected and 1234 is returned. Returns 0
   * when nothing matches or ps fails.
   */
  private static int detectPidOfProcess(String CommandToCheckFor, boolean requirePpidMatch, int pidToBeSureItsNot)
  {
    try
    {
      Process processPS = Runtime.getRuntime().exec("ps");
      InputStreamReader isr = new InputStreamReader(processPS.getInputStream());
      BufferedReader br = new BufferedReader(isr);
      try
      {
      String line;
      int pid = 0;
      while ((line = br.readLine()) != null && pid == 0)
      {
        pid = getProcessInQuestionPidFromLine(line, CommandToCheckFor, requirePpidMatch);
        if (pid != 0 && pidToBeSureItsNot != 0 && pid != pidToBeSureItsNot)
        {
          Log.d("ScsCommander", "detectPidOfProcess Not a match found: " + pid + " vs: " +  pidToBeSureItsNot);
          pid = 0;
        }
      }
      return pid;
      }
      finally
      {
        // The ps process is destroyed and the reader closed even when a match returns early.
        processPS.destroy();
        br.close();
      }
    }
    catch (IOException ioe)
    {
      ioe.printStackTrace();
    }
    Log.e("ScsCommander", "Unable to detect pid of spawned process via ps command");
    return 0;
  }

  private static int getProcessInQuestionPidFromLine(String lineFromPs, String CommandToCheckFor, boolean requirePpidMatch)
  {
    Log.v("ScsCommander", "getProcessPidFromLine " + lineFromPs + " cmd: " + CommandToCheckFor);
    StringTokenizer usageCpuLine_st = new StringTokenizer(lineFromPs);
    // Any line without exactly nine columns, such as a differently formatted ps line, is rejected
    // with 0.
    if (usageCpuLine_st.countTokens() != 9)
    {
      return 0;
    }

    // USER PID PPID VSIZE RSS WCHAN PC S NAME
    String ftUsername = usageCpuLine_st.nextToken();
    int uid = android.os.Process.getUidForName(ftUsername);
    // Only processes owned by this app's uid can match.
    if (uid != android.os.Process.myUid())
    {
      Log.v("ScsCommander", "getNewProcessPidFromLine uid " + uid + " vs: " +  android.os.Process.myUid() );
      return 0;
    }

    int pid;
    String pidS = usageCpuLine_st.nextToken();
    try
    {
      pid = Integer.parseInt(pidS);
    }
    catch (NumberFormatException nfe)
    {
      Log.e("ScsCommander", "getNewProcessPidFromLine pid invalid " + pidS);
      return 0;
    }

    int ppid;
    String ppidS = usageCpuLine_st.nextToken();
    try
    {
      ppid = Integer.parseInt(ppidS);
    }
    catch (NumberFormatException nfe)
    {
      Log.e("ScsCommander", "getNewProcessPidFromLine ppid invalid " + ppidS);
      return 0;
    }

    // For a new process, the parent must be this app. Orphan and liveness lookups skip this check.
    if (requirePpidMatch && ppid != android.os.Process.myPid())
    {
      Log.v("ScsCommander", "getNewProcessPidFromLine wrong ppid " + ppid + " vs:" +  android.os.Process.myPid());
      return 0;
    }

    // skip VSIZE, RSS, WCHAN, PC and state
    usageCpuLine_st.nextToken();
    usageCpuLine_st.nextToken();
    usageCpuLine_st.nextToken();
    usageCpuLine_st.nextToken();
    usageCpuLine_st.nextToken();
    String ftName = usageCpuLine_st.nextToken();
    // The match must be exact, so the NAME column must equal the whole first token, including any
    // path.
    if (CommandToCheckFor.equals(ftName))
    {
      Log.d("ScsCommander", "getNewProcessPidFromLine found pid: " + pid +" line: " + lineFromPs + " cmd: " + CommandToCheckFor);
      return pid;
    }
    else
    {
      return 0;
    }
  }

  /**
   * Copies one process stream into a file until end of stream, then closes both the file and the
   * stream.
   */
  private class InputStreamRedirectorThread extends Thread
  {
    private static final int STREAM_REDIRECT_BUFFER_SIZE = 1024;
    private final InputStream mStream;
    private final String mFileName;

    InputStreamRedirectorThread(InputStream stream, String fileName)
    {
      super("InputStreamRedirector");
      mStream = stream;
      mFileName = fileName;
    }

    public void run()
    {
      Log.d("ScsCommander", "InputStreamRedirectorThread start " + mFileName);
      redirectToFile(mStream, mFileName);
      Log.d("ScsCommander", "InputStreamRedirectorThread end " + mFileName);
    }

    private void redirectToFile(InputStream is, String fileName)
    {
      Log.d("ScsCommander", "redirectToFile " + fileName);
      FileOutputStream os = null;
      try
      {
        File file = new File(fileName);
        os = new FileOutputStream(file);
        int numRead;
        byte[] buf = new byte[STREAM_REDIRECT_BUFFER_SIZE];
        // read() returns -1 at end of stream, and with a non-empty buffer it never returns 0, so
        // this loop ends exactly at EOF.
        while ((numRead = is.read(buf)) > 0)
        {
          os.write(buf, 0, numRead);
        }
      }
      catch (IOException e)
      {
        Log.e("ScsCommander", "Failed to redirect buffer dump to file " + fileName);
      }
      finally
      {
        try
        {
          if (os != null)
          {
            os.close();
          }
        }
        catch (IOException e)
        {
        }
        try
        {
          is.close();
        }
        catch (IOException e)
        {
        }
      }
    }
  }

  /**
   * Process.exitValue() throws while the process is alive. With no process yet, the result is
   * false.
   */
  public boolean isRunning()
  {
    if (mProcess != null)
    {
      try
      {
        mProcess.exitValue();
      }
      catch (IllegalThreadStateException itse)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * The interrupt wakes the worker's waitFor(), which then reports completion. Before exec there
   * is nothing to stop, and the run is cancelled.
   */
  public synchronized boolean terminate()
  {
    // Set under the lock, so a worker that has not reached exec will return without starting the
    // process.
    mTerminated = true;
    if (mProcess != null)
    {
      mProcess.destroy();
      mThread.interrupt();
    }
    else
    {
      return true;
    }
    return true;
  }

  /**
   * True if ps lists a process with this pid, owned by this uid, whose name is cmd's first token.
   * The process may have any parent.
   */
  public static boolean isPidAlive(int pid, String cmd)
  {
    Log.d("ScsCommander", "isPidAlive " + pid + " cmd:" + cmd);
    return detectPidOfProcess(cmd, false, pid) != 0;
  }

  /**
   * Returns the pid of the first process owned by this uid that is named by cmd's first token,
   * whatever its parent, or 0 if there is none.
   */
  public static int getPidOfOrphan(String cmd)
  {
    Log.d("ScsCommander", "getPidOfOrphan cmd: " + cmd);
    return detectPidOfOrphanProcess(cmd);
  }
}
