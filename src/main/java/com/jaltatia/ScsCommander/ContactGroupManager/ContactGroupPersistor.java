package com.jaltatia.ScsCommander.ContactGroupManager;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.jaltatia.ScsCommander.DirectoryManager.AsyncResultHandler;
import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactType;
import com.jaltatia.ScsCommander.UniversalContactProvider.utils.UpDownCounter;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsUserImInfo;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppConnection;
import com.jaltatia.ScsCommander.utils.db.AbstractDatabaseEnabledManager;
import com.jaltatia.ScsCommander.utils.db.DbTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Manages persistence of contact groups
 */
public class ContactGroupPersistor extends
    AbstractDatabaseEnabledManager {

  /**
   * Every log call in this class uses the fixed tag "ScsCommander" and a message prefixed with the
   * method name.
   */
  private static ScsLog Log = new ScsLog(ContactGroupPersistor.class);

  /** group database */
  private static final String DATABASE_NAME = "groups.db";

  /** version of the database */
  private static final int DATABASE_VERSION = 1;

  /**
   * Action of every broadcast from announceUserEvent; the extra "type" holds one of the constants
   * below and "scs_result" holds an ScsResult ordinal.
   */
  public static final String ANNOUNCE_USER_ACTION_INTENT = "com.jaltatia.ScsCommander.ContactGroupManager.UserAction";

  /**
   * The type of a broadcast intent
   */
  public static final String CONTACT_GROUP_ADDED = "contact_group_added";

  /**
   * The type of a broadcast intent
   */
  public static final String CONTACT_GROUP_UPDATED = "contact_group_updated";

  /**
   * The type of a broadcast intent
   */
  public static final String CONTACT_GROUP_REMOVED = "contact_group_removed";

  /**
   * The type of a broadcast intent
   */
  public static final String CONTACT_ALL_GROUPS_REMOVED = "contact_all_groups_removed";

  /** A map of contact groups allowing rapid access based on their group id */
  private HashMap<String, ContactGroup> mContactGroupCache = new HashMap<String, ContactGroup>();

  /** The db table which handles the contact group table */
  private ContactGroupDbTable mContactGroupDbTable = new ContactGroupDbTable(this);

  /**
   * Constructor
   *
   * @param scsCommander
   */
  public ContactGroupPersistor(ScsCommander scsCommander) {
    super(scsCommander.getApplicationContext(), SeparationMode.BY_USERNAME_AND_SERVER);
  }

  /**
   * Retrieves the contact group identified by the specified group id
   *
   * @param groupId The group id
   * @param asyncResult Handler called with ScsResult[SCS_OK] and the ContactGroup, or
   *          some other error
   * @return The result of the request
   */
  public synchronized ScsResult getGroup(final String groupId,
      final AsyncResultHandler<ContactGroup> asyncResult) {

    // Lookup the group in the cache
    ContactGroup contactGroup = mContactGroupCache.get(groupId);
    // A cache hit answers at once and never touches the database table.
    if (contactGroup != null) {

      // We found the group in the cache, return it
      asyncResult.postResult(ScsResult.SCS_OK, contactGroup);
      return ScsResult.SCS_OK;

    }

    // We haven't got the group in the cache, therefore
    // obtain it from the database table
    ScsResult result = mContactGroupDbTable.getGroup(groupId,
        new AsyncResultHandler<ContactGroup>() {

          @Override
          public void processResult(
              ScsResult result, ContactGroup contactGroup) {

            // This may run after getGroup has returned, so it takes the same lock as the
            // synchronized methods. Only a successful load is cached.
            if (result == ScsResult.SCS_OK) {
              // Store in cache
              synchronized (ContactGroupPersistor.this) {
                Log.d("ScsCommander", "getGroup: adding " + groupId + " to cache");
                mContactGroupCache.put(groupId, contactGroup);
              }
            }

            asyncResult.postResult(result, contactGroup);
          }

        });

    // If the table refuses the request, the handler is still told, with a null group.
    if (result != ScsResult.SCS_OK) {
      asyncResult.postResult(result, null);
    }

    return result;

  }

  /**
   * Retrieves all the contact groups
   *
   * @param asyncResult Will be called with ScsResult[SCS_OK] and the contact
   *          groups, or some other error
   * @return the result of the request
   */
  public synchronized ScsResult getAllGroups(
      final AsyncResultHandler<Collection<ContactGroup>> asyncResult) {

    // Lookup the all the contact groups in the cache
    if (mContactGroupCache.size() > 0) {
      // We found the groups in the cache, return them
      asyncResult.postResult(ScsResult.SCS_OK, mContactGroupCache.values());
      // Any cached group makes the cache count as the full set, even if only getGroup or addGroup
      // filled it. The values view passed above is live, not a snapshot.
      return ScsResult.SCS_OK;
    }

    // We haven't got the groups in the cache, therefore
    // obtain them from the database table
    ScsResult result = mContactGroupDbTable.getAllGroups(
        new AsyncResultHandler<Collection<ContactGroup>>() {

          @Override
          public void processResult(
              ScsResult result, Collection<ContactGroup> contactGroups) {

            if (result == ScsResult.SCS_OK) {
              // Store all in cache
              synchronized (ContactGroupPersistor.this) {
                // On SCS_OK the collection is expected to be non-null.
                for (ContactGroup contactGroup : contactGroups) {
                  Log.d("ScsCommander", "getAllGroups: adding " + contactGroup.getId() + " to cache");
                  mContactGroupCache.put(contactGroup.getId(), contactGroup);
                }
              }
            }

            asyncResult.postResult(result, contactGroups);

          }
        });

    // If the table refuses the request, the handler is still told, with a null collection.
    if (result != ScsResult.SCS_OK) {
      asyncResult.postResult(result, null);
    }

    return result;
  }

  /**
   * Adds a group
   *
   * @param contactGroup The contact group to add
   * @param asyncResult Will be called with ScsResult[SCS_OK], or some other error
   */
  public void addGroup(
      ContactGroup contactGroup,
      final AsyncResultHandler<String> asyncResult) {

    // groupToAdd, not the caller's object, receives the new id and goes into the cache. This
    // method is not synchronized; the loop check takes the lock through getGroup.
    final ContactGroup groupToAdd = new ContactGroup(contactGroup);

    // Check for group membership loops
    doesGroupContainLoops(
        groupToAdd,
        new AsyncResultHandler<String>() {

          @Override
          public void processResult(ScsResult result, final String errorMessage) {

            if (result != ScsResult.SCS_OK) {
              // A loop was detected; forward the failure and
              // the error message to the caller
              asyncResult.postResult(result, errorMessage);
              return;
            }

            ScsResult result2 = mContactGroupDbTable.addGroup(
                groupToAdd,
                new AsyncResultHandler<String>() {

                  @Override
                  public void processResult(ScsResult result, String id) {

                    // Obtain exclusive access to cache
                    synchronized (ContactGroupPersistor.this) {

                      // Unlike updateGroup, the caller is signalled while the lock is still held.
                      // The caller receives null, not the new id; only the cached groupToAdd
                      // carries it.
                      if (result == ScsResult.SCS_OK) {
                        // Store in cache
                        groupToAdd.setId(id);

                        Log.d("ScsCommander", "addGroup: adding " + id + " to cache");
                        mContactGroupCache.put(id, groupToAdd);
                      }

                      // Signal the origin of this request
                      asyncResult.postResult(result, null);

                    }
                  }
                });

            // The announcement below carries result2 whether it failed or not, and can go out
            // before the database confirms the add. Listeners must check scs_result.
            if (result2 != ScsResult.SCS_OK) {
              asyncResult.postResult(result2, null);
            }

            // Tell the world that a group has been added
            announceGroupAdded(result2);
          }
        });
  }

  /**
   * Updates the specified contact group
   *
   * @param contactGroup the contactGroup to update
   * @param asyncResult Will be called with ScsResult[SCS_OK], or some other error
   */
  public void updateGroup(
      ContactGroup contactGroup,
      final AsyncResultHandler<String> asyncResult) {

    // Only groupToUpdate is cached; later changes to the caller's object do not reach the cache.
    final ContactGroup groupToUpdate = new ContactGroup(contactGroup);

    // Check for group membership loops
    doesGroupContainLoops(
        groupToUpdate,
        new AsyncResultHandler<String>() {

          @Override
          public void processResult(ScsResult result, final String errorMessage) {

            if (result != ScsResult.SCS_OK) {
              // A loop was detected; forward the failure and
              // the error message to the caller
              asyncResult.postResult(result, errorMessage);
              return;
            }

            ScsResult result2 = mContactGroupDbTable.updateGroup(
                groupToUpdate,
                new AsyncResultHandler<Void>() {

                  @Override
                  public void processResult(ScsResult result, Void voidRes) {

                    // Obtain exclusive access to cache
                    synchronized (ContactGroupPersistor.this) {

                      if (result == ScsResult.SCS_OK) {

                        // Store in cache
                        Log.d("ScsCommander", "updateGroup: adding " + groupToUpdate.getId() + " to cache");
                        // The cache is keyed by the group's own id, so the group must already
                        // carry the id it was stored under.
                        mContactGroupCache.put(groupToUpdate.getId(), groupToUpdate);
                      }
                    }

                    // We've released the lock and updated the cache
                    // so it's now safe to notify the original caller
                    asyncResult.postResult(result, null);

                  }
                });

            // The update announcement below reflects only whether the request was accepted, not
            // the final database outcome.
            if (result2 != ScsResult.SCS_OK) {
              asyncResult.postResult(result2, null);
            }

            // Tell the world that a group has been updated
            announceGroupUpdated(result2);

          }
        });

  }

  /**
   * Removes a contact group
   *
   * @param groupId The ID of the group to remove
   * @param asyncResult The results are returned via this async handler
   * @return ScsResult indicating SCS_OK if succeeded, or ScsResult indicating why failed
   */
  public synchronized ScsResult removeGroup(
      String groupId,
      AsyncResultHandler<Void> asyncResult) {

    // Remove from cache
    Log.d("ScsCommander", "removeGroup: removing " + groupId + " from cache");
    // The cache entry is dropped before the database call, even if that call later fails.
    mContactGroupCache.remove(groupId);

    ScsResult result = mContactGroupDbTable.removeGroup(
        groupId,
        asyncResult);

    // Tell the world that a group has been removed
    announceGroupRemoved(result);

    return result;

  }

  /**
   * Removes all contact groups
   *
   * @param asyncResult The results are returned via this async handler
   * @return ScsResult indicating SCS_OK if succeeded, or ScsResult indicating why failed
   */
  public synchronized ScsResult removeAll(
      AsyncResultHandler<Integer> asyncResult) {

    Log.d("ScsCommander", "removeAll: clearing cache");
    // The cache is emptied first, whatever the database result. An empty cache sends later reads
    // back to the database.
    mContactGroupCache.clear();

    ScsResult result = mContactGroupDbTable.removeAll(
        asyncResult);

    // Tell the world that all groups have been removed
    announceAllGroupsRemoved(result);

    return result;

  }

  /**
   * Returns a list of all the contact group names
   *
   * @param asyncResultHandler Will be called with ScsResult[SCS_OK] and the
   *          ArrayList<String> of names, or some other error
   * @return The result of the request to obtain the results
   */
  public synchronized ScsResult getContactGroupNames(
      AsyncResultHandler<ArrayList<String>> asyncResultHandler) {

    // Attempt to return list from cache
    int cacheSize = mContactGroupCache.size();
    // Names come from the cache in no fixed order, and a name appears once per group that has it.
    // A database answer does not fill the cache.
    if (cacheSize != 0) {
      ArrayList<String> retval = new ArrayList<String>();
      for (ContactGroup group : mContactGroupCache.values()) {
        retval.add(group.getName());
      }
      asyncResultHandler.postResult(ScsResult.SCS_OK, retval);
      return ScsResult.SCS_OK;
    }

    // If cache is empty then pass through to db
    ScsResult result =
        mContactGroupDbTable.getContactGroupNames(asyncResultHandler);
    return result;
  }

  /**
   * Returns the number of unique members of the cached group with the given id
   *
   * @param groupId - the id of the group
   * @return the unique member count, or -1 if the group is not cached
   */
  public synchronized int getUniqueGroupMemberCount(String groupId) {

    // Only the cache is consulted; a group stored in the database but not yet loaded gives -1.
    ContactGroup contactGroup = mContactGroupCache.get(groupId);

    if (contactGroup != null) {
      return contactGroup.getUniqueMembersCount();
    }

    return -1;

  }

  @Override
  public String getComponentName() {
    return ContactGroupPersistor.class.getSimpleName();
  }

  @Override
  public String getDatabaseName() {
    return DATABASE_NAME;
  }

  @Override
  public int getDatabaseVersion() {
    return DATABASE_VERSION;
  }

  @Override
  public Collection<DbTable> getDataBaseTables() {
    List<DbTable> tableList = new ArrayList<DbTable>();
    tableList.add(mContactGroupDbTable);
    return tableList;
  }

  @Override
  public void handleOnDatabaseOpened() {

    mContactGroupDbTable.notifyDatabaseOpened();

  }

  @Override
  public void handleOnDatabaseClosed() {

    mContactGroupDbTable.notifyDatabaseClosed();

  }

  @Override
  public boolean handleOnDatabaseUpgrade(
      SQLiteDatabase db,
      int oldVersion,
      int newVersion) {

    // Version 1 has no upgrade steps.
    return false;
  }

  @Override
  public void handleOnScsAgentServiceBound(
      ScsCommander scsCommander,
      ScsAgentService.LocalBinder localBinder) {

  }

  @Override
  public void handleOnScsAgentServiceUnbound(ScsCommander scsCommander) {

  }

  @Override
  public void handleOnUserImInfoObtained(
      ScsCommander scsCommander,
      ScsUserImInfo scsUserImInfo) {

  }

  @Override
  public void handleOnXmppConnected(
      ScsCommander scsCommander,
      XmppConnection xmppConnection,
      boolean wasConnected) {

  }

  @Override
  public void handleOnXmppDisconnected(ScsCommander scsCommander) {

  }

  @Override
  public void handleOnAppOperational(ScsCommander scsCommander) {

  }

  @Override
  public void handleOnApplicationReconnect(
      ScsCommander scsCommander,
      ScsAgentService.LocalBinder localBinder) {

  }

  @Override
  public void handleOnApplicationRestarted(ScsCommander scsCommander) {

  }

  @Override
  public boolean handleOnApplicationSettingsChanged(ScsCommander scsCommander) {
    return false;
  }

  @Override
  public void handleOnApplicationShutdown(ScsCommander scsCommander) {

  }

  @Override
  public void handleOnApplicationStarted(ScsCommander scsCommander) {

  }

  @Override
  public void handleOnMediaMounted(ScsCommander scsCommander) {

  }

  @Override
  public void handleOnMediaUnMounted(ScsCommander scsCommander) {

  }

  @Override
  public void handleOnNetworkConnected(ScsCommander scsCommander) {

  }

  @Override
  public void handleOnNetworkDisconnected(ScsCommander scsCommander) {

  }

  /**
   * Determines whether or not the proposed group contains any group membership loops.
   * Posts SCS_LOOP_DETECTED with an error message if a loop is found, otherwise SCS_OK.
   *
   * @param proposedGroup
   * @param asyncResultHandler
   */
  private void doesGroupContainLoops(
      ContactGroup proposedGroup,
      final AsyncResultHandler<String> asyncResultHandler) {

    // A fresh set per check, so groups seen in one check never affect another. Any result other
    // than SCS_LOOP_DETECTED is reported as SCS_OK.
    recurseThroughMembersCheckingForLoops(
        proposedGroup,
        new HashSet<GroupMember>(),
        new AsyncResultHandler<String>() {

          @Override
          public void processResult(ScsResult result, String errorDetails) {

            if (result == ScsResult.SCS_LOOP_DETECTED) {
              // Loop detected, we need to stop
              asyncResultHandler.postResult(
                  ScsResult.SCS_LOOP_DETECTED,
                  errorDetails);
            } else {
              // No loop detected, yet we have recursed completely through
              // the proposed group, be it nested or otherwise
              asyncResultHandler.postResult(
                  ScsResult.SCS_OK,
                  null);
            }
          }
        });
  }

  /**
   * Recursively travels through the group's members checking for a group
   * membership loop. Sub group lookups are asynchronous, so the result is
   * always reported through the handler.
   *
   * @param startingGroup Group to check for loops
   * @param contactGroupsAsMembers the contact group members on the path
   *          down to this group during this check
   * @param asyncResultHandler Called with SCS_LOOP_DETECTED and an error
   *          message if a loop is found, otherwise with SCS_OK.
   */
  private void recurseThroughMembersCheckingForLoops(
      ContactGroup startingGroup,
      final HashSet<GroupMember> contactGroupsAsMembers,
      final AsyncResultHandler<String> asyncResultHandler) {

    // Members which are themselves contact groups must be recursed through
    final List<GroupMember> subContactGroupsAsMembers =
        new ArrayList<GroupMember>();

    // Stage 1: check every contact group member against those already seen;
    // if seen before there is a loop, otherwise add it to the sub list
    for (GroupMember m : startingGroup.getMembers()) {

      // Contact group member?
      if (m.getUniversalContactType() == UniversalContactType.CONTACT_GROUP_CONTACT) {

        // Seen before? If so loop detected - stop!
        if (contactGroupsAsMembers.contains(m)) {

            // Members are compared with GroupMember.equals, which uses display name, key and type.
            // The set holds only the groups on the path down to this one, so only a true cycle
            // is reported. The same member listed twice in one group is not reported.
            Log.e(
            "ScsCommander",
            "Group member loop detected: "
                + m + " in group " + startingGroup);
          asyncResultHandler.postResult(
              ScsResult.SCS_LOOP_DETECTED,
              ScsCommander
                .getInstance()
                .getApplicationContext()
                .getResources()
                .getString(
                    R.string.loop_detected,
                    m.getDisplayName()));
          // A loop here stops stage 2, so this level posts only the loop result.
          return;
        }

        // Otherwise add sub group for recursion
        subContactGroupsAsMembers.add(m);

      }
    }

    // Stage 2: evaluate each sub group
    if (subContactGroupsAsMembers.size() > 0) {

      // One count per sub group. For example, with sub groups B and C the count starts at 2. B
      // answering without a loop leaves 1, and C doing the same reaches 0 and posts SCS_OK.
      final UpDownCounter responseCounter =
          new UpDownCounter(subContactGroupsAsMembers.size());

      for (final GroupMember groupMember : subContactGroupsAsMembers) {

        // The groups on the path down to this sub group
        final HashSet<GroupMember> pathToSubGroup =
            new HashSet<GroupMember>(contactGroupsAsMembers);
        pathToSubGroup.add(groupMember);

        // Look up the sub group
        getGroup(
            groupMember.getUniversalContactKey(),
            new AsyncResultHandler<ContactGroup>() {

              @Override
              public void processResult(
                  ScsResult result,
                  ContactGroup contactGroup) {

                // Sub groups are looked up with getGroup, which can fill the cache as a side
                // effect.
                if (result == ScsResult.SCS_OK) {

                  // We have the sub group - recurse down from that one
                  recurseThroughMembersCheckingForLoops(
                      contactGroup,
                      pathToSubGroup,
                      new AsyncResultHandler<String>() {

                        @Override
                        public void processResult(
                            ScsResult result,
                            String errorDetails) {

                          if (result == ScsResult.SCS_LOOP_DETECTED) {

                            // The sub group reports a loop
                            // Notify our caller and halt
                            // all further responses
                            asyncResultHandler.postResult(
                                ScsResult.SCS_LOOP_DETECTED,
                                errorDetails);
                            responseCounter.clear();

                          } else if (responseCounter.decrement()) {

                            // All sub groups have responded
                            // without a loop
                            asyncResultHandler.postResult(
                                ScsResult.SCS_OK,
                                null);
                          }
                        }

                      });

                } else {

                  // Couldn't load group for this id
                  Log.e(
                      "ScsCommander",
                      "recurseThroughMembersCheckingForLoops failed to get group for id "
                          + groupMember.getUniversalContactKey());

                  // A sub group that cannot be loaded counts as answered without a loop.
                  if (responseCounter.decrement()) {

                    // All sub groups have responded
                    // without a loop
                    asyncResultHandler.postResult(
                        ScsResult.SCS_OK,
                        null);
                  }

                }
              }
            });
      }

    } else {

      // Stage 3: no sub groups to recurse through, so no loop here
      asyncResultHandler.postResult(
          ScsResult.SCS_OK,
          null);
    }
  }

  /**
   * Broadcasts a user related event such as contact group added, updated, or
   * removed.
   *
   * @param result
   * @param action
   */
  protected void announceUserEvent(
      String action,
      ScsResult result) {

    // Receivers get the result as an ordinal, so reordering ScsResult changes what earlier values
    // mean.
    Intent intent = new Intent(ANNOUNCE_USER_ACTION_INTENT);

    intent.putExtra(
        "type",
        action);

    intent.putExtra(
        "scs_result",
        result.ordinal());

    // Sent through the application instance, not the context passed to the constructor.
    ScsCommander.getInstance().sendBroadcast(intent);
  }

  /**
   * Announces that a group has been added
   */
  protected void announceGroupAdded(ScsResult result) {
    Log.d("ScsCommander", "announceGroupAdded " + result.name());
    announceUserEvent(
        CONTACT_GROUP_ADDED,
        result);
  }

  /**
   * Announces that a group has been updated
   */
  protected void announceGroupUpdated(ScsResult result) {
    Log.d("ScsCommander", "announceGroupUpdated " + result.name());
    announceUserEvent(
        CONTACT_GROUP_UPDATED,
        result);
  }

  /**
   * Announces that a group has been removed
   */
  protected void announceGroupRemoved(ScsResult result) {
    Log.d("ScsCommander", "announceGroupRemoved " + result.name());
    announceUserEvent(
        CONTACT_GROUP_REMOVED,
        result);
  }

  /**
   * Announces that all groups have been removed
   */
  protected void announceAllGroupsRemoved(ScsResult result) {
    Log.d("ScsCommander", "announceAllGroupsRemoved " + result.name());
    announceUserEvent(
        CONTACT_ALL_GROUPS_REMOVED,
        result);
  }
}
