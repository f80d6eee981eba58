/*
 * Guides the user when the current call-back facility (mobile, home or a custom name or number)
 * needs fixing: onResume reads the facility from the agent service and shows a matching message,
 * and OK opens a single-choice dialog of four remedies. The first remedy opens a number
 * programming dialog for the current facility. Each of the other three switches the agent to a
 * different facility and closes the activity at once. The fix-it dialog's list listener writes
 * mSelectedSolution and its OK handler reads it. mNumberProgrammingDialog holds the open number
 * dialog so that onPause and onDestroy can dismiss it.
 */
package com.jaltatia.ScsCommander.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsCallFacility;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;

import java.util.ArrayList;
import java.util.List;

public class CallFacilitySetupWizard extends ApplicationKillableActivity
{
	private static ScsLog Log = new ScsLog(CallFacilitySetupWizard.class);
	/**
	 * Set while a number programming dialog is showing; cleared by dismissNumberProgrammingDialog
	 * or by that dialog's dismiss listener.
	 */
	private CallFacilityNumberProgrammingDialog mNumberProgrammingDialog = null;
	/**
	 * Index of the checked entry in the fix-it dialog, from 0 to 3; written by the list's click
	 * listener and read by the OK button's handler.
	 */
	protected int mSelectedSolution;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_wizard);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Closes any open number dialog so it does not stay attached to an activity that is being
        // destroyed.
        dismissNumberProgrammingDialog();        
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // dismiss() fires the dismiss listener set in showSetFacilityPhoneNumberDialog, which
        // calls finish(), so leaving the screen while that dialog is open also closes the wizard.
        dismissNumberProgrammingDialog();
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        
        // Title and text are rebuilt on every resume, so a facility changed elsewhere shows the
        // right message when the user comes back.
        ScsResult result = setTitleAndText();
        if (result != ScsResult.SCS_OK)
        {
        	// Something is wrong - don't show the wizard
        	finish();
        }
        
        
        // Listeners are set again on each resume; setOnClickListener replaces the previous
        // listener, so clicks are not handled twice.
        Button ok = (Button) findViewById(R.id.call_wizard_ok);
        ok.setOnClickListener(new View.OnClickListener()
        {
        	@Override
        	public void onClick(View arg0)
        	{
        		OnOkButtonPressed();
			}
        });
        
        Button cancel = (Button) findViewById(R.id.call_wizard_cancel);
        cancel.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View arg0)
			{
        		OnCancelButtonPressed();
			}
        });
    }

	/**
	 * The null check lets both onPause and onDestroy call this; once the field is cleared, a
	 * second call does nothing.
	 */
	private void dismissNumberProgrammingDialog()
	{
		if (mNumberProgrammingDialog != null)
		{
			mNumberProgrammingDialog.dismiss();
			mNumberProgrammingDialog = null;
		}
	}
    
    private void OnOkButtonPressed()
    {
    	showFixItDialog();
    }
    
    private void OnCancelButtonPressed()
    {
    	// We are simply closing the wizard, since the user does not want to try to fix the problem
    	finish();
    }
    
    /**
     * Returns SCS_OK when the agent is bound and the facility is cell, home or name_or_number,
     * SCS_INVALID_PARAMS for any other facility, and SCS_NOT_AVAILABLE when the agent is null. The
     * title is set whenever the agent is bound, even for an unexpected facility.
     */
    private ScsResult setTitleAndText()
    {    	
    	ScsAgentService.LocalBinder scsAgent = ScsCommander.getInstance().getScsAgent();
    	ScsResult result = ScsResult.SCS_OK;
    	
		if(scsAgent != null)
		{
			ScsCallFacility callFacility = scsAgent.getCallFacility();
			
			String text = null;
			// Only three facilities have a wizard message; any other value, such as work, falls to
			// default.
			switch (callFacility.getCallFacility())
			{
				case cell:
			    	text = getResources().getString(R.string.call_facility_wizard_main_message_cell);
					break;
				case home:
			    	text = getResources().getString(R.string.call_facility_wizard_main_message_home);
					break;
				case name_or_number:
			    	text = getResources().getString(R.string.call_facility_wizard_main_message_custom_number);
					break;
				default:
					Log.e("ScsCommander", "call facility wizard called up on unexpected call facility " +
							callFacility.getCallFacility());
					result = ScsResult.SCS_INVALID_PARAMS;
			}
			setTitle(getResources().getString(R.string.call_facility_wizard_title));
		
			TextView statusTextView = (TextView) findViewById(R.id.call_wizard_text);
			statusTextView.setText(text);
		}
		else
		{
			result = ScsResult.SCS_NOT_AVAILABLE;
			Log.e("ScsCommander", "scsAgent is null - cannot display wizard");
		}
		
		return result;
    }
    
    /**
     * Builds four remedies from the current facility. The first always programs a number for that
     * same facility, and the other three switch to the remaining facilities in a fixed order. For
     * example, if the current facility is home, the list is: set home number, mobile, work, custom
     * number.
     */
    private void showFixItDialog()
    {
    	String solution1, solution2, solution3, solution4;
    	ScsCallFacility facility1 = null, facility2 = null, facility3 = null, facility4 = null;
    	boolean isCallFacilityValid = true;

    	ScsAgentService.LocalBinder scsAgent = ScsCommander.getInstance().getScsAgent();
    	if(scsAgent != null)
    	{
			ScsCallFacility callFacility = scsAgent.getCallFacility();    		
    		
	    	switch (callFacility.getCallFacility())
	    	{
	    		case cell:
	    			solution1 = getResources().getString(R.string.set_number_mobile);
	    			facility1 = new ScsCallFacility(ScsCallFacility.Facility.cell.toString());
	    			solution2 = getResources().getString(R.string.call_me_at_work);
	    			facility2 = new ScsCallFacility(ScsCallFacility.Facility.work.toString());
	    			solution3 = getResources().getString(R.string.call_me_at_home);
	    			facility3 = new ScsCallFacility(ScsCallFacility.Facility.home.toString());
	    			solution4 = getResources().getString(R.string.call_me_on_custom_number);
	    			facility4 = new ScsCallFacility(ScsCallFacility.Facility.name_or_number.toString());
	    			break;
	    		case home:
	    			solution1 = getResources().getString(R.string.set_number_home);
	    			facility1 = new ScsCallFacility(ScsCallFacility.Facility.home.toString());
	    			solution2 = getResources().getString(R.string.call_me_on_mobile);
	    			facility2 = new ScsCallFacility(ScsCallFacility.Facility.cell.toString());
	    			solution3 = getResources().getString(R.string.call_me_at_work);
	    			facility3 = new ScsCallFacility(ScsCallFacility.Facility.work.toString());
	    			solution4 = getResources().getString(R.string.call_me_on_custom_number);
	    			facility4 = new ScsCallFacility(ScsCallFacility.Facility.name_or_number.toString());
	    			break;
	    		case name_or_number:
	    			solution1 = getResources().getString(R.string.set_number_custom_number);
	    			facility1 = new ScsCallFacility(ScsCallFacility.Facility.name_or_number.toString());
	    			solution2 = getResources().getString(R.string.call_me_on_mobile);
	    			facility2 = new ScsCallFacility(ScsCallFacility.Facility.cell.toString());
	    			solution3 = getResources().getString(R.string.call_me_at_work);
	    			facility3 = new ScsCallFacility(ScsCallFacility.Facility.work.toString());
	    			solution4 = getResources().getString(R.string.call_me_at_home);
	    			facility4 = new ScsCallFacility(ScsCallFacility.Facility.home.toString());
	    			break;
	    		default:
	    			Log.e("ScsCommander", "Found unexpected call facility: " + callFacility.getCallFacility());
	    			solution1 = solution2 = solution3 = solution4 = null;
	    			isCallFacilityValid = false;
	    	}
		
	    	// The dialog appears only for the three known facilities; otherwise nothing is shown
	    	// and the wizard stays open.
	    	if (isCallFacilityValid == true)
	    	{
				AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
		
				builder.setTitle(getResources().getString(R.string.suggested_solutions));
		    	List<CharSequence> sol = new ArrayList<CharSequence>();
		    	sol.add(solution1);
		    	sol.add(solution2);
		    	sol.add(solution3);
		    	sol.add(solution4);
		    	
		    	
		    	// Reset on each build so that a reopened dialog starts on the first entry,
		    	// matching the checked index passed to setSingleChoiceItems.
		    	mSelectedSolution = 0;
		    	builder.setSingleChoiceItems(sol.toArray(new CharSequence[0]), mSelectedSolution, new DialogInterface.OnClickListener()
		    	{
		            public void onClick(DialogInterface dialog, int which)
		            {
		                // The 'which' argument contains the index position
		                // of the selected item
		            	Log.d("ScsCommander", "Selected solution is " + which);
		        		mSelectedSolution = which;
		            }
		        });
		    	
		    	// The anonymous listener can only capture final or effectively final locals, and
		    	// facility1 to facility4 are assigned in several branches, so final copies are
		    	// taken here.
		    	final ScsCallFacility setNumberFacility = facility1;
		    	final ScsCallFacility facilityForSecond = facility2;
		    	final ScsCallFacility facilityForThird = facility3;
		    	final ScsCallFacility facilityForFourth = facility4;
		    	
		    	builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
		    	{
		            public void onClick(DialogInterface dialog, int id)
		            {
		            	// Entry 0 keeps the wizard open until the number dialog is dismissed;
		            	// entries 1 to 3 apply their facility and close the wizard right away.
		            	if (mSelectedSolution == 0)
		            	{
		            		showSetFacilityPhoneNumberDialog(setNumberFacility);
		            	}
		            	else if (mSelectedSolution == 1)
		            	{
			            	setCallFacility(facilityForSecond);
		            		// Close the wizard
		            		finish();
		            	}
		            	else if (mSelectedSolution == 2)
		            	{
			            	setCallFacility(facilityForThird);
			            	// Close the wizard
		            		finish();
		            	}
		            	else if (mSelectedSolution == 3)
		            	{
			            	setCallFacility(facilityForFourth);
		            		// Close the wizard
		            		finish();
		            	}
		            }
		        });
		    	
	 	    	// Cancel only closes the choice dialog; the wizard stays up, so OK can open it
	 	    	// again.
	 	    	builder.setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener()
		    	{
		    		public void onClick(DialogInterface dialog, int id) 
		            {
		    			return;
		            }
		        }); 

			   	 builder.show();
	    	}
    	}
    	else
    	{
			Log.e("ScsCommander", "scsAgent is null - cannot display wizard");
    	}
    	
    }
    
    /**
     * Does nothing when the agent is not bound, yet the callers still finish the wizard
     * afterwards.
     */
    protected void setCallFacility(ScsCallFacility facility)
    {
    	ScsAgentService.LocalBinder scsAgent = ScsCommander.getInstance().getScsAgent();
    	if(scsAgent != null)
    	{
    		scsAgent.setCallFacility(facility);
    	}    	
    }
    
    protected void showSetFacilityPhoneNumberDialog(ScsCallFacility facility)
    {
    	mNumberProgrammingDialog = new CallFacilityNumberProgrammingDialog(this, facility, true);
    	mNumberProgrammingDialog.show();
    	
    	// Registered after show(). Any dismissal, including the one from onPause or onDestroy,
    	// clears the field and closes the wizard.
    	mNumberProgrammingDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
    	{
			
			@Override
			public void onDismiss(DialogInterface arg0)
			{
				mNumberProgrammingDialog = null;
				// Close the wizard - we are done
				finish();
			}
		});
    }
    
    /**
     * No dismiss listener is set here, so the wizard remains open after this dialog closes.
     */
    protected void showSetCustomPhoneNumberDialog()
    {
    	mNumberProgrammingDialog = new CallFacilityNumberProgrammingDialog(this, new ScsCallFacility(ScsCallFacility.Facility.name_or_number.toString()), true);
    	mNumberProgrammingDialog.show();
    }    
}
