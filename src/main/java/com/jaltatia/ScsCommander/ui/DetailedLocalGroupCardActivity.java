/*
 * Shows the members of a locally stored contact group, lets the user drop members through the list
 * adapter's callback or delete the whole group, and writes pending changes to the group persistor
 * when the activity is destroyed. onCreate resolves the contact descriptor from the "c_unique_key"
 * extra. It then loads the descriptor's sub-contacts into the adapter and, only after that
 * succeeds, fetches the ContactGroup and fills the screen; any failure along the way finishes the
 * activity. Two flags shared by the callbacks and onDestroy decide the final write: a deletion
 * request suppresses it, while other modifications lead to a rename and update, or to removal when
 * no members remain. mContactGroup stays null until the group load succeeds, and onDestroy saves
 * nothing without it.
 */
package com.jaltatia.ScsCommander.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltatia.ScsCommander.ContactGroupManager.ContactGroup;
import com.jaltatia.ScsCommander.ContactGroupManager.ContactGroupPersistor;
import com.jaltatia.ScsCommander.DirectoryManager.AsyncResultHandler;
import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.UniversalContactProvider.ContactGroupContactDescriptor;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniqueKey;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactDescriptor;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactProvider;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.ui.custom.ContactGroupMembersListAdapter;

import java.util.Collection;

/**
 * Full-screen activity to show &amp; edit the local group.
 */
public class DetailedLocalGroupCardActivity extends ApplicationKillableActivity implements ContactGroupMembersListAdapter.ContactGroupMembersListAdapterListener {

    private static ScsLog Log = new ScsLog(DetailedLocalGroupCardActivity.class);
    
    /**
     * Must resolve to a ContactGroupContactDescriptor, otherwise onCreate finishes before any view
     * is set up.
     */
    private UniversalContactDescriptor mContactDescriptor;
    /**
     * Set only in the getGroup callback; while null, onDestroy skips all persistence.
     */
    private ContactGroup mContactGroup;
    private ContactGroupPersistor mContactGroupPersistor;

    private TextView mGroupNameText;
    private TextView mMembersCaptionText;
    private ListView mMembersList;
    private ContactGroupMembersListAdapter mMemberListAdapter;
    private TextView mDeleteGroupButton;

    /**
     * Set by a member removal or group deletion, and by onDestroy itself when the shown name
     * differs from the stored one.
     */
    protected boolean mbModificationsMade;
    /**
     * Set once the user confirms deletion, so onDestroy neither updates nor removes the group a
     * second time.
     */
    protected boolean mbGroupDeletionRequested;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("ScsCommander", "onCreate this="+this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detailed_local_group_screen);

        UniqueKey ukey = (UniqueKey) getIntent().getParcelableExtra("c_unique_key");
        UniversalContactProvider ucp = ScsCommander.getInstance().getUniversalContactProvider();
        // Without a provider the descriptor stays null and the check below finishes the activity.
        if (ucp != null) {
            mContactDescriptor = ucp.getContactDescriptor(ukey);
        }
        Log.d("ScsCommander", "contact is " + mContactDescriptor);
        
        // The return is needed because finish() only schedules closing and would otherwise let
        // onCreate go on to use the missing descriptor.
        if (mContactDescriptor == null || !(mContactDescriptor instanceof ContactGroupContactDescriptor)) {
            Log.e("ScsCommander", "onCreate: failed to get universal contact for " + ukey.toString() + " " + mContactDescriptor);
            finish();
            return;
        }
        
        mContactGroupPersistor = ScsCommander.getInstance().getContactGroupManager();
        if (mContactGroupPersistor == null) {
            Log.e("ScsCommander", "notifyGroupMemberDeleted: null contactGroupPersistor");
            finish();
            return;
        }

        mGroupNameText = (TextView)findViewById(R.id.name);
        mMembersCaptionText = (TextView)findViewById(R.id.members_caption);
        mMembersList = (ListView)findViewById(R.id.members);
        // The activity is passed as the listener, so removing a member in the list calls
        // notifyGroupMemberDeleted.
        mMemberListAdapter = new ContactGroupMembersListAdapter(DetailedLocalGroupCardActivity.this, this);
        mMembersList.setAdapter(mMemberListAdapter);

        mDeleteGroupButton = (TextView)findViewById(R.id.delete_button);
        mDeleteGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDeleteGroupButtonClicked();
            }
        });
        
        // Members are added to the adapter before the group is fetched, so that
        // populateWholeScreen, reached only from the inner callback, counts a filled list.
        mContactDescriptor.getSubContacts(false, new AsyncResultHandler<Collection<UniversalContactDescriptor>>() {

            @Override
            public void processResult(ScsResult result, Collection<UniversalContactDescriptor> opaque) {
                if (result == ScsResult.SCS_OK && opaque != null) {
                    for (UniversalContactDescriptor ucd : opaque) {
                        mMemberListAdapter.add(ucd);
                    }
                    mContactGroupPersistor.getGroup(mContactDescriptor.getKey(), new AsyncResultHandler<ContactGroup>() {
                        @Override
                        public void processResult(ScsResult result, ContactGroup opaque) {
                            if (result == ScsResult.SCS_OK && opaque != null) {
                                mContactGroup = opaque;
                                populateWholeScreen();
                            } else {
                                Log.e("ScsCommander", "onCreate: getGroup failed: " + result + "; " + opaque);
                                finish();
                                return;
                            }
                        }
                    });
                } else {
                    Log.e("ScsCommander", "onCreate: getGroup failed: " + result + "; " + opaque);
                    finish();
                    return;
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        Log.d("ScsCommander", "onDestroy this="+this);
        super.onDestroy();
        
        // A null group means loading never finished, so there is nothing consistent to save.
        if (mContactGroup != null) {
            // Example: stored name "Friends" with the field now reading "Close friends" counts as
            // a modification even if no member changed.
            if (!mGroupNameText.getText().toString().equals(mContactGroup.getName())) {
                mbModificationsMade = true;
            }
            if (!mbGroupDeletionRequested && mbModificationsMade) {
                String newName = mGroupNameText.getText().toString();
                // An empty name keeps the group's previous name rather than blanking it.
                if (newName != null && newName.length() > 0) {
                    mContactGroup.setName(newName);
                }
                // A group left with zero members is removed instead of being saved empty.
                if (mContactGroup.getMembersCount() == 0) {
                    // remove an empty group!
                    mContactGroupPersistor.removeGroup(mContactGroup.getId(), new AsyncResultHandler<Void>() {
                        @Override
                        public void processResult(ScsResult result, Void opaque) {
                            if (result != ScsResult.SCS_OK) {
                                Log.e("ScsCommander", "removeGroup failed: " + result);
                            }
                        }
                    });
                } else {
                    mContactGroupPersistor.updateGroup(mContactGroup, new AsyncResultHandler<String>() {
                        @Override
                        public void processResult(ScsResult result, String errorMessage) {
                            if (result != ScsResult.SCS_OK) {
                                Log.e("ScsCommander", "updateGroup failed: " + result + " " + errorMessage);
                                // The persistor's error text is shown to the user only when it is
                                // non-empty; otherwise the failure is just logged.
                                if (errorMessage != null && errorMessage.length() > 0) {
                                    ScsCommander.getInstance().getScsUserFeedbackRenderer().provideUserFeedback(errorMessage, ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, null);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    private void populateWholeScreen() {
        populateCaption();
        // The field is filled from the descriptor's display name, while onDestroy compares it with
        // the group's own getName() to detect a rename.
        mGroupNameText.setText(mContactDescriptor.getDisplayName());
        // The delete handler reads mContactGroup.getId(), which is set by the time this runs.
        mDeleteGroupButton.setVisibility(View.VISIBLE);
    }

    private void populateCaption() {
        // Example: a count of 1 uses the one_member string; 0 or 3 use n_members with the count;
        // both are uppercased.
        int count = mMemberListAdapter.getCount();
        String newText;
        if (count == 1) {
            newText = ScsCommander.getInstance().getResources().getString(R.string.one_member).toUpperCase(); 
        } else {
            newText = ScsCommander.getInstance().getResources().getString(R.string.n_members, count).toUpperCase();
        }
        mMembersCaptionText.setText(newText);
    }

    /**
     * Confirm with user that they want to delete the whole group. If so, do it.
     */
    private void onDeleteGroupButtonClicked() {
        new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(R.string.delete_local_group_title)
        .setMessage(R.string.really_delete_local_group)
        .setPositiveButton(R.string.confirm_positive, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Flags are set before the asynchronous remove, because its callback calls
                // finish() and onDestroy must then skip its own update or removal.
                mbGroupDeletionRequested = true;
                mbModificationsMade = true;
                mContactGroupPersistor.removeGroup(mContactGroup.getId(), new AsyncResultHandler<Void>() {
                    @Override
                    public void processResult(ScsResult result, Void opaque) {
                        if (result != ScsResult.SCS_OK) {
                            Log.e("ScsCommander", "removeGroup failed: " + result);
                        }
                        // Closes the screen whether or not removal succeeded; a failure is only
                        // logged.
                        finish();
                    }
                });
            }
        }).setNegativeButton(R.string.confirm_negative, null).show();
    }

    @Override
    public void notifyGroupMemberDeleted(UniversalContactDescriptor ucd) {
        // Changes only the in-memory group; the persistor hears of it at onDestroy.
        mContactGroup.removeMember(ucd);
        mbModificationsMade = true;
        // Removing the last member closes the screen, and onDestroy then sees zero members and
        // removes the group through the persistor.
        if (mContactGroup.getMembersCount() == 0) {
            finish(); // will finish with the persistor at onDestroy() time, good enough
        } else {
            populateCaption();
        }
    }
}
