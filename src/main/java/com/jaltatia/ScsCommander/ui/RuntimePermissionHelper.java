/*
 * Checks and requests the app's runtime permissions through the support library. A single shared
 * instance holds the activity used for checks and dialogs, the list of required permissions and
 * the list still ungranted. isAllPermissionAvailable builds the required list, so it must run
 * before requestPermissionsIfDenied(), which gathers the ungranted ones. That method shows a
 * rationale dialog first when the platform says one is warranted, then requests them all in one
 * call with PERMISSION_REQUEST_CODE. The single-permission variants work only on the permission
 * passed in and need no prior call.
 */
package com.jaltatia.ScsCommander.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.jaltatia.ScsCommander.R;

import java.util.ArrayList;

public final class RuntimePermissionHelper 
{
	public static final String PERMISSION_TELEPHONE            = Manifest.permission.CALL_PHONE;
	public static final String PERMISSION_CAMERA               = Manifest.permission.CAMERA;

	/**
	 * Named by literal strings; initPermissions adds them only from API levels 26 and 28.
	 */
	public static final String PERMISSION_READ_PHONE_NUMBERS   = "android.permission.READ_PHONE_NUMBERS";
	public static final String PERMISSION_FOREGROUND_SERVICE   = "android.permission.FOREGROUND_SERVICE";
	public static final String PERMISSION_INTERNET             = Manifest.permission.INTERNET;
	public static final String PERMISSION_READ_PHONE_STATE     = Manifest.permission.READ_PHONE_STATE;
	public static final String PERMISSION_READ_CONTACTS        = Manifest.permission.READ_CONTACTS;
	public static final String PERMISSION_WRITE_CONTACTS       = Manifest.permission.WRITE_CONTACTS;
	public static final String PERMISSION_READ_STORAGE         = Manifest.permission.READ_EXTERNAL_STORAGE;
	public static final String PERMISSION_WRITE_STORAGE        = Manifest.permission.WRITE_EXTERNAL_STORAGE;	
	public static final String PERMISSION_MIC                  = Manifest.permission.RECORD_AUDIO;
	public static final String PERMISSION_ACCESS_FINE_LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;	
	
	/**
	 * Every request made here uses this code, so the activity's permission-result callback
	 * receives it for both batch and single requests.
	 */
	public static final int PERMISSION_REQUEST_CODE = 1;

	/**
	 * Refreshed by requestPermissionsIfDenied(); the rationale check and askPermissions read it.
	 */
	private ArrayList<String> ungrantedPermissions = new ArrayList<String>();
	/**
	 * Null until initPermissions runs.
	 */
	private ArrayList<String> requiredPermissions;

	private Activity activity;
	private static RuntimePermissionHelper runtimePermissionHelper;
	
	private RuntimePermissionHelper(Activity activity) {
		this.activity = activity;
	}
	
	/**
	 * The first activity passed is kept; later calls return the same instance and ignore their
	 * argument, so setActivity must be used to point it at another activity.
	 */
	public static synchronized RuntimePermissionHelper getInstance(Activity activity) {
		if (runtimePermissionHelper == null) {
			runtimePermissionHelper = new RuntimePermissionHelper(activity);
		}
		return runtimePermissionHelper;
	}
	
    /**
     * Rebuilt from scratch on each call, so repeated calls don't duplicate entries; below API 26
     * it holds 9 permissions, on API 26 and 27 it holds 11, and from API 28 it holds 12.
     */
    private void initPermissions()
    {
		requiredPermissions = new ArrayList<String>();
		requiredPermissions.add(PERMISSION_ACCESS_FINE_LOCATION);
		requiredPermissions.add(PERMISSION_TELEPHONE);
		requiredPermissions.add(PERMISSION_READ_CONTACTS);
		requiredPermissions.add(PERMISSION_WRITE_CONTACTS);
		requiredPermissions.add(PERMISSION_MIC);
		requiredPermissions.add(PERMISSION_READ_STORAGE);
		requiredPermissions.add(PERMISSION_WRITE_STORAGE);
		if (Build.VERSION.SDK_INT >= 28) {
			requiredPermissions.add(PERMISSION_FOREGROUND_SERVICE);
	    }
		if (Build.VERSION.SDK_INT >= 26) {
			requiredPermissions.add(PERMISSION_READ_PHONE_STATE);
			requiredPermissions.add(PERMISSION_READ_PHONE_NUMBERS);
	    }
		requiredPermissions.add(PERMISSION_CAMERA);
		requiredPermissions.add(PERMISSION_INTERNET);
    }
	
    public void requestPermissionsIfDenied()
    {
		// Needs requiredPermissions from an earlier isAllPermissionAvailable call.
		ungrantedPermissions = getUnGrantedPermissionsList();
		
		// One rationale dialog covers the whole batch; OK requests every ungranted permission and
		// Cancel requests none.
		if (canShowPermissionRationaleDialog())
        {
		    showMessageOKCancel(
	    		activity.getResources().getString(R.string.permisson_grant_msg),
	            new DialogInterface.OnClickListener()
			 	{
	                @Override
	                public void onClick(DialogInterface dialog, int which)
	                {
	                	askPermissions();
	                }
                }
    		);
            return;
        }

	    //---------------------------------------------------------------------
		// permission has not been granted; ask the user for consent
	    //---------------------------------------------------------------------
		askPermissions();
    }
    
    /**
     * Does not check whether the permission is already granted; isPermissionAvailable can test
     * that first.
     */
    public void requestPermissionsIfDenied(final String permission)
    {
        if (canShowPermissionRationaleDialog(permission))
        {
		    showMessageOKCancel(
			    activity.getResources().getString(R.string.permisson_grant_msg),
			    new DialogInterface.OnClickListener()
			    {
			        @Override
			        public void onClick(DialogInterface dialog, int which)
			        {
				    	askPermission(permission);
			        }
		        }
            );
            return;
        }

	    //---------------------------------------------------------------------
		// permission has not been granted; ask the user for consent
	    //---------------------------------------------------------------------
		askPermission(permission);
    }
    
    public void setActivity(Activity activity) {
    	this.activity = activity;
    }
    
    /**
     * True if any ungranted permission should show a rationale; false when the list is empty.
     */
    public boolean canShowPermissionRationaleDialog()
    {
    	boolean bretVal = false;
    	
    	for (String permission : ungrantedPermissions)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
            {
				bretVal = true;
			}
	    }
    	return bretVal;
    }
    
    public boolean canShowPermissionRationaleDialog(final String permission)
    {
        return (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission));
    }

    private void askPermissions()
    {
		// An empty list means everything is granted, and no request is made.
		if(ungrantedPermissions.size() > 0)
		{
			ActivityCompat.requestPermissions(activity,
					ungrantedPermissions.toArray(new String[ungrantedPermissions.size()]),
					PERMISSION_REQUEST_CODE);
		}
    }
    
    private void askPermission(final String permission)
    {
    	// Wraps the single permission in a one-element array for the same request call and code.
    	String[] permisions = new String[1];
    	permisions[0] = permission; 
		ActivityCompat.requestPermissions(activity, permisions, PERMISSION_REQUEST_CODE);
    }

    /**
     * The Cancel button only dismisses the dialog.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener)
	{
    	new AlertDialog.Builder(activity)
    		.setMessage(message)
	        .setPositiveButton(R.string.ok, okListener)
	        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{

				}
			})
	        .create()
	        .show();
    }
    
    public boolean isAllPermissionAvailable() {
    	boolean bretVal = true;
    	
    	initPermissions();
    	for (String permission : requiredPermissions) {
    		// Stops at the first permission not granted.
    		if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
    			bretVal = false;
    			break;
    		}
    	}
    	return bretVal;
    }

    /**
     * Keeps the order of requiredPermissions, which also sets the order of the batch request.
     */
    public ArrayList<String> getUnGrantedPermissionsList() {
		ArrayList<String> unGrantedPermissionsList = new ArrayList<String>();
		for (String permission : requiredPermissions) {
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
				unGrantedPermissionsList.add(permission);
			}
		} 
		return unGrantedPermissionsList;
    }
    
    /**
     * Checks one permission against the stored activity without touching either list.
     */
    public boolean isPermissionAvailable(final String permission)
    {
		return (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED);
    }
}
