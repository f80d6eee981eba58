/*
 * Lets the user save a list of group members, passed in the launching intent, either as a new
 * personal group or into an existing group. onCreate reads the mode and members, wires up the name
 * box and buttons, and asks the group persistor for all groups asynchronously. When the groups
 * arrive they are sorted by name and shown as tappable rows. Typing a name that matches an
 * existing group, or tapping a row (which fills the box), sets mGroupBeingUpdated, so Save updates
 * that group instead of adding a new one. The activity finishes right after issuing the add or
 * update, and the result reaches a shared handler that reports failures only.
 */
package com.jaltatia.ScsCommander.ui;

import android.app.Service;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaltatia.ScsCommander.ContactGroupManager.ContactGroup;
import com.jaltatia.ScsCommander.ContactGroupManager.ContactGroupPersistor;
import com.jaltatia.ScsCommander.ContactGroupManager.GroupMember;
import com.jaltatia.ScsCommander.DirectoryManager.AsyncResultHandler;
import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public class SaveToGroupActivity extends ApplicationKillableActivity {
	
	public static final String INTENT_EXTRA_MODE= "mode";
	public static final String INTENT_EXTRA_MEMBERS= "member";
	
	public static final int CREATE_GROUP_MODE= 0; //create a new group
	public static final int ADD_TO_GROUP_MODE= 1; //add members to group
	
	protected boolean mbUpdatingExistingGroup;
	/**
	 * Set by the name box watcher when the typed text exactly equals an existing group's name, and
	 * null otherwise; onSaveButtonClicked uses it to choose between adding a group and updating
	 * this one.
	 */
	protected ContactGroup mGroupBeingUpdated;
	
	private EditText mNewGroupNameEditBox;
	private Button mSaveButton;
	private Button mCancelButton;
	/**
	 * Empty until the getAllGroups callback fills it, so a name typed before the groups load is
	 * not matched until the text changes again.
	 */
	protected ArrayList<ContactGroup> mExistingContactGroups= new ArrayList<ContactGroup>();
	private LinearLayout mExistingGroupsLayout;
	private ArrayList<GroupMember> mGroupMembers;
	private int mMode;
	private ContactGroupPersistor mContactGroupManager;
	private static ScsLog Log= new ScsLog(SaveToGroupActivity.class);
	/**
	 * Shared by both addGroup and updateGroup; it does nothing on SCS_OK.
	 */
	private AsyncResultHandler<String> mGroupOperationAsyncResultHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("ScsCommander","onCreate this=" + this);
		super.onCreate(savedInstanceState);
		
		/*Remove title bar*/
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.save_to_group);
		// Window size is set after setContentView so the dialog-style layout fills the screen.
		WindowManager.LayoutParams params = getWindow().getAttributes();  
	    params.height = WindowManager.LayoutParams.MATCH_PARENT;  
	    params.width = WindowManager.LayoutParams.MATCH_PARENT;  
	    getWindow().setAttributes(params);
		
	    // A missing extra falls back to CREATE_GROUP_MODE.
	    mMode= getIntent().getIntExtra(INTENT_EXTRA_MODE, CREATE_GROUP_MODE);
		
	    mGroupOperationAsyncResultHandler= new AsyncResultHandler<String>() {
			
			@Override
			public void processResult(ScsResult aResult, String lAdditionalData) {
				if(aResult!=ScsResult.SCS_OK){
					Log.e("ScsCommander","group operation failed: " + aResult + " " + lAdditionalData);
					// Feedback is shown only when the failure carries a non-empty message;
					// otherwise the failure is just logged.
					if(lAdditionalData!=null && lAdditionalData.length()>0)
						ScsCommander.getInstance().getScsUserFeedbackRenderer().provideUserFeedback(lAdditionalData, ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, null);
				}
				
			}
		};
		
		mExistingGroupsLayout= (LinearLayout)findViewById(R.id.existing_group_names);
		mNewGroupNameEditBox= (EditText) findViewById(R.id.group_name);
		mNewGroupNameEditBox.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				// Matching is exact and case-sensitive: with an existing group "Team", typing
				// "team" leaves mGroupBeingUpdated null and Save creates a new group. The first
				// match wins.
				for(ContactGroup aGroup: mExistingContactGroups){
					if(aGroup.getName().equals(arg0.toString())){
						mGroupBeingUpdated= aGroup;
						if(mMode== CREATE_GROUP_MODE) //since the group to be created now exists, "Save" can only be "add to group"
							mSaveButton.setText(getResources().getString(R.string.add_to_group));
						return;
					}
				}
				// Reached when no group matches, including when the box is empty.
				if(mMode== CREATE_GROUP_MODE) //restore "Save" button
					mSaveButton.setText(getResources().getString(R.string.save));
				mGroupBeingUpdated= null; //group name does not exist
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {				
			}
		});
		
		mSaveButton= (Button) findViewById(R.id.save);		
		mCancelButton= (Button) findViewById(R.id.cancel);
		
		// set the list of group members
		mGroupMembers = getIntent().getParcelableArrayListExtra(INTENT_EXTRA_MEMBERS);
		// Only logged here; onSaveButtonClicked refuses to save and finishes in this case.
		if(mGroupMembers==null || mGroupMembers.size()==0)
			Log.e("ScsCommander","onCreate: empty group members -> should not happen!!");

		mSaveButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onSaveButtonClicked();
				
			}
		});
		
		mCancelButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onCancelButtonClicked();	
			}
		});
		
		TextView lTitle= (TextView) findViewById(R.id.title);
		// In ADD_TO_GROUP_MODE the button keeps the "add" label whatever is typed; only create
		// mode relabels it in the text watcher.
		if(mMode==CREATE_GROUP_MODE) {
			lTitle.setText(R.string.save_to_group);
			mSaveButton.setText(R.string.save);
		} else if(mMode== ADD_TO_GROUP_MODE) {
			lTitle.setText(R.string.add_to_group);
			mSaveButton.setText(R.string.add);
		} else 
			Log.e("ScsCommander","onCreate: unknown mode: " + mMode);

		mContactGroupManager= ScsCommander.getInstance().getContactGroupManager();
		mContactGroupManager.getAllGroups(new AsyncResultHandler<Collection<ContactGroup>>() {
			
			@Override
			public void processResult(ScsResult aResult, Collection<ContactGroup> retVal) {
				if (aResult==ScsResult.SCS_OK){
					// Replaces the list's contents in place, so the text watcher, which iterates
					// this same list, sees the loaded groups.
					mExistingContactGroups.clear();
					mExistingContactGroups.addAll(retVal);
					
					//sort the list alphabetically to be displayed in the UI
					Collections.sort(mExistingContactGroups, new Comparator<ContactGroup>() {
						@Override
						public int compare(ContactGroup lhs, ContactGroup rhs) {
							return lhs.getName().compareTo(rhs.getName());
						}
					});
					for (ContactGroup group : mExistingContactGroups){
						View lVw= createSavedGroupRowView(group);
						// The tag is read back by the row's click listener to learn which group
						// was tapped.
						lVw.setTag(group);
						mExistingGroupsLayout.addView(lVw, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					}
				}else{
					Log.e("ScsCommander","getAllGroups failed: " + aResult);
				}
			}
		});
	}
	
    protected void onCancelButtonClicked() {
		finish();
	}

	protected void onSaveButtonClicked() {
		/*Check that members are not empty*/
		if(mGroupMembers==null || mGroupMembers.size() == 0){
			// Nothing is saved; the user is told the operation failed and the screen closes.
			ScsCommander.getInstance().getScsUserFeedbackRenderer().provideUserFeedback(getResources().getString(R.string.operation_failed), ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, getResources().getString(R.string.operation_failed));
			finish();
			return;			
		}
		
		String newGroupName= mNewGroupNameEditBox.getText().toString(); 
		
		/*name is empty not allowed*/
		if(newGroupName==null || newGroupName.length()==0){
			ScsCommander.getInstance().getScsUserFeedbackRenderer().provideUserFeedback(getResources().getString(R.string.name_cannot_be_empty), ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, 
					getResources().getString(R.string.name_cannot_be_empty));
		} else{
			
			if(mGroupBeingUpdated ==null){
				// New groups are always created as PERSONAL_GROUP with the intent's members.
				ContactGroup group= new ContactGroup(newGroupName, ContactGroup.Type.PERSONAL_GROUP, mGroupMembers);
				mContactGroupManager.addGroup(group, mGroupOperationAsyncResultHandler);
			}
			else{				
				// Members are added to the in-memory group object before it is sent to the
				// persistor.
				mGroupBeingUpdated.addMembers(mGroupMembers);
				mContactGroupManager.updateGroup(mGroupBeingUpdated, mGroupOperationAsyncResultHandler);
			}
			// Finishes without waiting for the asynchronous result; failures are still reported
			// through the application-wide feedback renderer.
			finish();
		}	
	}
	
	protected void onExistingGroupClicked(ContactGroup clickedGroup) {
		// setText fires onTextChanged, which is what sets mGroupBeingUpdated and the button label
		// for the tapped group.
		mNewGroupNameEditBox.setText(clickedGroup.getName());
		// Moves the cursor to the end so further typing appends to the name.
		mNewGroupNameEditBox.setSelection(mNewGroupNameEditBox.getText().length());
	}

	private View createSavedGroupRowView(ContactGroup group) {
		LayoutInflater lInflaterService = (LayoutInflater)getApplicationContext().getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; the row's layout params are supplied later by addView.
        View lVw = lInflaterService.inflate(R.layout.saved_group_row, null);
		TextView tv= (TextView) lVw.findViewById(R.id.name);
		tv.setText(group.getName());
		lVw.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
					onExistingGroupClicked((ContactGroup) v.getTag());
				}
		});
        return lVw;
	}

}
