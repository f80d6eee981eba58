/*
 * Uploads one local file to a server over SSH on a background thread by running remote scp in
 * receiving mode, then optionally broadcasts an Android intent with the outcome. Callers first
 * fill in the file, server, port, user, password and announce flag through the setters, then call
 * start. start checks the required values and spawns a thread that runs doWork, followed by
 * transferSucceeded or transferFailed. doWork drives the scp exchange step by step and reads a
 * one-byte acknowledgement through checkAck after each message. cancel sets the shared mIsDone
 * flag, which doWork polls between steps and inside the copy loop.
 */
package com.jaltatia.ScsCommander.file;

import android.content.Intent;

import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class ScpFileTransmitter {
    private static ScsLog Log = new ScsLog(ScpFileTransmitter.class);

    /**
     * Caller-chosen identifier, used in the thread name and in the broadcast so receivers can tell
     * transfers apart.
     */
    private int mHandle;
    private String mFileName;
    private String mServerName;
    /**
     * Defaults to the standard SSH port; setServerPort overrides it.
     */
    private int mServerPort = 22;
    private String mUserName;
    private String mUserPassword;
    /**
     * Written by cancel on the caller's thread and read by doWork on the transfer thread; once
     * true, the next check makes doWork stop and return false.
     */
    private boolean mIsDone = false;
    /**
     * When false, transferSucceeded and transferFailed only log and no broadcast goes out.
     */
    private boolean mAnnounce;
    
    /**
     * Stays null until start succeeds, so cancel interrupts only when a transfer thread exists.
     */
    private Thread mThread;

    public ScpFileTransmitter()
    {
        Log.d("ScsCommander", "ctor");
        mIsDone = false;
    }

    public void cancel()
    {
        // doWork notices the flag only at its next check, so cancel does not stop a transfer at
        // once.
        mIsDone = true;
        if (mThread != null)
        {
            mThread.interrupt();
        }
    }

    public boolean start(int handle)
    {
        Log.d("ScsCommander", "start " + handle);
        
        mHandle = handle;
        
        // File name, server and user must be non-null and non-empty, but the password is not
        // checked and reaches the SSH login as is. On failure no thread is created and no
        // broadcast is sent.
        if ((mFileName == null) || (mFileName.length() <= 0) ||
            (mServerName == null) || (mServerName.length() <= 0) ||
            (mUserName == null) || (mUserName.length() <= 0))
        {
            Log.e("ScsCommander", "start invalid params " + mFileName);
            return false;
        }

        // Used only to name the thread, e.g. handle 7 gives a thread named ScpTransmitter_7.
        final int fHandle = handle;
        mThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Log.d("ScsCommander", "run");
                
                // Transmit the file
                if (doWork() == false)
                {
                    // Every false from doWork ends up here, whether it came from a failed step, a
                    // non-zero acknowledgement, an exception or a cancel.
                    transferFailed();
                }
                else
                {
                    transferSucceeded();
                }
                
                Log.d("ScsCommander", "run finished");
            }
        }, "ScpTransmitter_" + Integer.toString(fHandle));

        mThread.start();
        
        return true;
    }

    private void sendTransferNotification(boolean finished)
    {
        if (mAnnounce)
        {
            // A finished transfer reports progress 100 and a failed one 0, with done true in both
            // cases, so receivers must use progress to tell the outcome apart.
            announceFileTransferProgress(mHandle, mFileName, (finished)? 100: 0, true /* done */);
        }
    }
    
    /**
     * Runs on the transfer thread after doWork returns true.
     */
    protected void transferSucceeded()
    {
        Log.d("ScsCommander", "transferSucceeded file: " + mFileName);
        sendTransferNotification(true);
    }

    protected void transferFailed()
    {
        Log.d("ScsCommander", "transferFailed file: " + mFileName);
        sendTransferNotification(false);
    }

    /**
     * Returns true only when the server acknowledged the time line, the file header and the
     * trailing zero byte; every other path returns false.
     */
    private boolean doWork()
    {
        Log.d("ScsCommander", "doWork file: " + mFileName + " server: " + mServerName + ":" + mServerPort + " user: " + mUserName);
        
        FileInputStream fis = null;
        OutputStream out = null;
        InputStream in = null;
        
        try
        {
            File f = new File(mFileName);
            String fileAbsoluteName = f.getAbsolutePath();
            
            // The file is placed inside the /incoming directory on the server
            String backUpFullFileName = "/incoming" + File.separator + f.getName();
            
            // Setup scp session
            JSch jsch=new JSch();
            // Creating the session does not connect yet; connect happens only after the callbacks
            // and config are set.
            Session session=jsch.getSession(mUserName, mServerName, mServerPort);
            
            // First cancel check, before any network traffic.
            if (mIsDone)
            {
                Log.d("ScsCommander", "doWork canceled");
                return false;
            }
            
            // We need to provide password data to the SSH library via a callback function.
            UserInfo ui=new UserInfo() {

                @Override
                public String getPassphrase()
                {
                    Log.d("ScsCommander", "getPassphrase");
                    return null;
                }

                // Supplies the stored password when JSch asks for it; promptPassword returning
                // true below tells JSch a password is available.
                @Override
                public String getPassword()
                {
                    Log.d("ScsCommander", "getPassword");
                    return mUserPassword;
                }

                @Override
                public boolean promptPassphrase(String arg0)
                {
                    Log.d("ScsCommander", "promptPassphrase " + arg0);
                    return false;
                }

                @Override
                public boolean promptPassword(String arg0)
                {
                    Log.d("ScsCommander", "promptPassword " + arg0);
                    return true;
                }

                // Answers yes to every yes/no question JSch raises while connecting.
                @Override
                public boolean promptYesNo(String arg0)
                {
                    Log.d("ScsCommander", "promptYesNo " + arg0);
                    return true;
                }

                @Override
                public void showMessage(String arg0)
                {
                    Log.d("ScsCommander", "showMessage " + arg0);
                }
            };
            
            // Pass the callback functions to the SSH library
            session.setUserInfo(ui);
            
            Properties config = new Properties();
            // Host keys are not checked against a known-hosts list, and password is the only
            // authentication method offered, so the getPassword callback is what logs in.
            config.put("StrictHostKeyChecking", "no");
            config.put("PreferredAuthentications", "password");
            session.setConfig(config);
            
            // Connect to server
            Log.d("ScsCommander", "doWork before session.connect");
            // Blocks until the SSH login completes; a failed login throws and is handled by the
            // catch below.
            session.connect();
            
            // Setup stream exchange mechanism with the server over SSH
            String command="scp -p -t "+backUpFullFileName;
            // The remote command takes the form "scp -p -t /incoming/a.txt" for local file
            // /sdcard/a.txt: -t makes remote scp receive, and -p makes it accept the time line
            // sent below.
            Channel channel=session.openChannel("exec");
            ((ChannelExec)channel).setCommand(command);
            
            // Second cancel check: the channel is opened but not connected, so only the channel
            // and session need tearing down.
            if (mIsDone)
            {
                Log.d("ScsCommander", "doWork canceled");
                channel.disconnect();
                session.disconnect();
                return false;
            }
            
            // get I/O streams for remote scp
            out=channel.getOutputStream();
            in=channel.getInputStream();

            Log.d("ScsCommander", "doWork before channel.connect");
            // Remote scp sends a zero byte once it is ready to receive; anything else aborts.
            channel.connect();
            if(checkAck(in)!=0 || mIsDone)
            {
                channel.disconnect();
                session.disconnect();
                return false;
            }

            // send "C0644 filesize filename", where filename should not include '/'
            long filesize=(new File(fileAbsoluteName)).length();
            // The header starts with mode and size, e.g. a 2048-byte file gives "C0644 2048 ". The
            // base name and newline are appended only after the time line is acknowledged.
            command="C0644 "+filesize+" ";

            // lastModified is in milliseconds and scp wants seconds; the value is sent twice, as
            // modification and access time, each with 0 microseconds, so 5000 ms yields "T 5 0 5
            // 0".
            String modTimeStr = "T " + f.lastModified()/1000 + " 0";
            modTimeStr = modTimeStr + " " + f.lastModified()/1000 + " 0\n";
            
            Log.d("ScsCommander", "doWork sending command " + modTimeStr);
            out.write(modTimeStr.getBytes());
            out.flush();
  
            // From here on the streams are open, so failure branches close them as well.
            if(checkAck(in)!=0 || mIsDone)
            {
                Log.e("ScsCommander", "checkAck 1 " + mIsDone);
                channel.disconnect();
                session.disconnect();
                out.close();
                in.close();
                return false;
            }
            
            // Keeps only the text after the last '/', since the header name must not hold a path,
            // e.g. /sdcard/a.txt gives a.txt.
            if(fileAbsoluteName.lastIndexOf('/')>0)
            {
                command+=fileAbsoluteName.substring(fileAbsoluteName.lastIndexOf('/')+1);
            }
            else
            {
                command+=fileAbsoluteName;
            }
            command+="\n";
            Log.d("ScsCommander", "doWork sending command " + command);
            out.write(command.getBytes());
            out.flush();

            if(checkAck(in)!=0 || mIsDone)
            {
                Log.e("ScsCommander", "checkAck 2 " + mIsDone);
                channel.disconnect();
                session.disconnect();
                out.close();
                in.close();
                return false;
            }

            // Send a content of the file by reading raw bytes from it and sending them over socket
            Log.d("ScsCommander", "doWork sending file " + fileAbsoluteName);
            fis=new FileInputStream(fileAbsoluteName);
            // The file is copied in 1024-byte chunks until read returns -1 or the cancel flag is
            // set. A cancelled copy still sends the end byte, and the check after it then returns
            // false.
            byte[] buf=new byte[1024];
            while(true && (mIsDone == false))
            {
                int len=fis.read(buf, 0, buf.length);
                if(len<=0)
                {
                    break;
                }
                
                out.write(buf, 0, len);
            }
            
            fis.close();
            fis=null;

            // Send '\0' to indicate final end of transmission
            buf[0]=0;
            Log.d("ScsCommander", "doWork sending 0");
            out.write(buf, 0, 1); out.flush();

            // This last acknowledgement is the server's reply to the end byte; only a 0 here
            // counts as success.
            if(checkAck(in)!=0 || mIsDone)
            {
                Log.e("ScsCommander", "checkAck 3 " + mIsDone);
                channel.disconnect();
                session.disconnect();
                out.close();
                in.close();
                return false;
            }
            
            // Sending corectly completed - disconnect and return success
            out.close();

            Log.d("ScsCommander", "doWork disconnecting");
            channel.disconnect();
            session.disconnect();
            
            // We are done here
            return true;
        }
        catch(Exception e)
        {
            // A failed connect or I/O error lands here; any open streams are closed and the method
            // falls through to return false.
            e.printStackTrace();
            try
            {
                if (fis != null)
                {
                    fis.close();
                }
                
                if (out != null)
                {
                    out.close();
                }
                
                if (in != null)
                {
                    in.close();
                }
            }
            catch (Exception ee)
            {
                ee.printStackTrace();
            }
        }
        
        return false;
    }

    /**
     * Reads one status byte from remote scp: 0 for success, -1 for end of stream, or 1 or 2 for an
     * error, which is followed by a message that is read up to the newline. The byte is returned
     * unchanged, so callers treat any non-zero value as failure.
     */
    int checkAck(InputStream in) throws IOException
    {
        int b=in.read();
        
        // -1 b is end of stream, usually because connection is closed
        
        // 0 for success,
        if (b==0)
        {
            return b;
        }
        
        if (b==-1)
        {
            return b;
        }

        // 1 for error, 2 for fatal error
        if (b==1 || b==2)
        {
            StringBuffer sb = new StringBuffer();
            int c;
            
            do
            {
                c = in.read();
                sb.append((char)c);
            }
            while (c != '\n');
        }

        return b;
    }

    // Setup all the relevant params needed to execute the command
    public void setDestFileName(String fileName)
    {
        // Although named as a destination, this is the local path of the file to send; the remote
        // name comes from its last path element.
        mFileName = fileName;
    }

    public void setServerName(String serverName)
    {
        mServerName = serverName;
    }

    public void setUserName(String userName)
    {
        mUserName = userName;
    }

    public void setUserPassword(String userPassword)
    {
        mUserPassword = userPassword;
    }
    
    public void setServerPort(int serverPort)
    {
        mServerPort = serverPort;
    }

    public void setisAnnounce(boolean announce)
    {
        mAnnounce = announce;
    }

    /**
     * The extras carry the handle, the percent, the fixed transport tag scp, the done flag and the
     * local file name, which lets receivers match the event to its start call.
     */
    private void announceFileTransferProgress(int handle, String filename, int progressPercent, boolean done)
    {
        Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.FILE_TRANSFER_PROGRESS");
        
        intent.putExtra("handle", handle);
        intent.putExtra("progress", progressPercent);
        intent.putExtra("transport", "scp");
        intent.putExtra("done", done);
        intent.putExtra("filename", filename);
        
        announceAsynchronousEvent(intent);
    }

    public void announceAsynchronousEvent(Intent intent)
    {
        // Sent through the ScsCommander singleton, on the transfer thread.
        ScsCommander.getInstance().sendBroadcast(intent);
    }
}
