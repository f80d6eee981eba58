/*
 * Presents a stored contact group as a single contact whose data is gathered from its members.
 * getSubContacts fetches the group from the contact group manager and collapses members that share
 * an association into one compound contact. It then resolves each member to a descriptor through
 * the universal contact provider and hands the list to the static getSubContacts, which can expand
 * nested groups recursively. Phone numbers, email addresses and bare JIDs are collected by
 * querying every member asynchronously, with an UpDownCounter tracking outstanding replies, and
 * one combined result is posted once all replies have arrived. Per-type phone, email and postal
 * queries are not supported and answer at once with an error code.
 */
package com.jaltatia.ScsCommander.UniversalContactProvider;

import com.jaltatia.ScsCommander.ContactGroupManager.ContactGroup;
import com.jaltatia.ScsCommander.ContactGroupManager.ContactGroupPersistor;
import com.jaltatia.ScsCommander.ContactGroupManager.GroupMember;
import com.jaltatia.ScsCommander.DirectoryManager.AsyncResultHandler;
import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.UniversalContactProvider.utils.UpDownCounter;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsUserAddress;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppPresence;
import com.jaltatia.ScsCommander.utils.ToStringHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A descriptor capable of dealing with Contact group contact. 
 */
public class ContactGroupContactDescriptor extends UniversalContactDescriptor {

    private static ScsLog Log = new ScsLog(ContactGroupContactDescriptor.class);
    
    /**
     * Package-private constructor; it computes the member-count status message straight away, so
     * the group manager is consulted each time a descriptor is built.
     */
    ContactGroupContactDescriptor(UniversalContactType type, String key, String displayName,
            XmppPresence presence, String avatarUrl, Trit userBlocked,
            Trit userRegistered, Trit assignableToContactGroup,
            List<String> multimediaTypes) {
        super(type, key, displayName, presence, avatarUrl, userBlocked, userRegistered,
                assignableToContactGroup, multimediaTypes);
        
        // Runs after super so that getKey() already returns the group key used for the member
        // count.
        setGroupStatusMessage();
    }

    /**
     * A group reports no location of its own.
     */
    @Override
    public Trit isLocationProvider() {
        // capable of returning aggregate location for group?
        return Trit.FALSE;
    }
    
    /**
     * Gathers bare JIDs from the group's direct members without expanding nested groups here; a
     * nested group answers through its own getSubContactBareJids, so the recursion happens member
     * by member. The returned SCS_OK only means the request was started, and the outcome arrives
     * through resultHandler.
     */
    @Override
    public ScsResult getSubContactBareJids(final AsyncResultHandler<Collection<String>> resultHandler) {

        // Shared by all member callbacks and posted as the final result.
        final Collection<String> bareJidsToReturn = new ArrayList<String>();

        getSubContacts(false, new AsyncResultHandler<Collection<UniversalContactDescriptor>>() {

            @Override
            public void processResult(ScsResult result,
                    Collection<UniversalContactDescriptor> subContacts) {
                // The static getSubContacts posts SCS_NOT_FOUND for an empty list, so an SCS_OK
                // list that is non-null holds at least one member and the counter below starts
                // above zero.
                if (result == ScsResult.SCS_OK && subContacts != null) {
                    // Starts at the number of members; each reply, successful or not, decrements
                    // it once, and the reply for which decrement() returns true posts the combined
                    // list.
                    final UpDownCounter responseCounter = new UpDownCounter(subContacts.size());
                    for (final UniversalContactDescriptor finalSubContact : subContacts) {
                        finalSubContact.getSubContactBareJids(new AsyncResultHandler<Collection<String>>() {

                            @Override
                            public void processResult(ScsResult result,
                                    Collection<String> bareJids) {
                              // A member that cannot list sub-contact JIDs still contributes its
                              // own bare JID when that JID is non-null and non-empty.
                              if (result == ScsResult.SCS_OK) {
                                  if (bareJids != null) {
                                      bareJidsToReturn.addAll(bareJids);
                                  }
                              } else {
                                  final String bareJid = finalSubContact.getBareJid();
                                  if (bareJid != null && bareJid.length() > 0) {
                                      bareJidsToReturn.add(bareJid);
                                  }
                              }
                              
                              // The final post reports SCS_NOT_FOUND when no member contributed a
                              // JID, and otherwise SCS_OK with the collected list.
                              if (responseCounter.decrement()) {
                                  // done
                                  resultHandler.postResult(bareJidsToReturn.size() == 0 ? ScsResult.SCS_NOT_FOUND : ScsResult.SCS_OK, bareJidsToReturn);
                              }
                            }
                        });
                    }
                } else {
                    // Covers both a failed member lookup and an SCS_OK reply that carries a null
                    // list.
                    resultHandler.postResult(ScsResult.SCS_NOT_FOUND, null);
                }
            }

        });

        return ScsResult.SCS_OK;
    }

    @Override
    public void getPrimaryPhoneNumbers(boolean adjusted,
            AsyncResultHandler<List<String>> resultHandler) {
        // Phone numbers come from the members; adjusted selects dial-plan-adjusted numbers instead
        // of raw ones, and collectDataFromContacts passes that choice on to each member.
        collectDataFromContacts(resultHandler, adjusted ? DataType.DIALPLAN_ADJUSTED_PHONE_NUMBER : DataType.RAW_PHONE_NUMBER);
    }

    @Override
    public void getPhoneNumberForType(int phoneNumberType, boolean adjusted,
            AsyncResultHandler<List<String>> resultHandler) {
        // A group has no typed phone numbers, so each per-type query fails at once.
        resultHandler.postResult(ScsResult.SCS_NOT_FOUND, null);
    }

    @Override
    public void getAvailablePhoneNumberTypes(
            AsyncResultHandler<List<Integer>> resultHandler) {
        resultHandler.postResult(ScsResult.SCS_NOT_FOUND, null);
    }

    @Override
    public void getPrimaryPhoneNumberType(
            AsyncResultHandler<Integer> resultHandler) {
        resultHandler.postResult(ScsResult.SCS_NOT_AVAILABLE, 0);
    }

    @Override
    public String getCalendarInfoAsString() {
        return null;
    }

    @Override
    public void getPrimaryEmailAddresses(
            AsyncResultHandler<List<String>> resultHandler) {
        // The email addresses are the combined primary email addresses of the members.
        collectDataFromContacts(resultHandler, DataType.EMAIL_ADDRESS);
    }

    @Override
    public void getEmailAddressesForType(int emailAddressType,
            AsyncResultHandler<List<String>> resultHandler) {
        // Typed email and postal queries are not supported for groups and answer SCS_NOT_AVAILABLE
        // immediately.
        resultHandler.postResult(ScsResult.SCS_NOT_AVAILABLE, null);
    }

    @Override
    public void getAvailableEmailAddressTypes(
            AsyncResultHandler<List<Integer>> resultHandler) {
        resultHandler.postResult(ScsResult.SCS_NOT_AVAILABLE, null);
    }

    @Override
    public void getPrimaryEmailAddressType(
            AsyncResultHandler<Integer> resultHandler) {
        resultHandler.postResult(ScsResult.SCS_NOT_AVAILABLE, null);
    }

    @Override
    public void getPostalAddressTypes(
            AsyncResultHandler<List<Integer>> resultHandler) {
        resultHandler.postResult(ScsResult.SCS_NOT_AVAILABLE, null);
    }

    @Override
    public void getPostalAddressByType(int addressType,
            AsyncResultHandler<List<ScsUserAddress>> resultHandler) {
        resultHandler.postResult(ScsResult.SCS_NOT_AVAILABLE, null);
    }

    /**
     * Email and IM are reported as supported, while call and follow are not;
     * getPrimaryEmailAddresses backs the email side by collecting addresses from the members.
     */
    @Override
    public boolean isCallOperationSupported()
    {
        return false;
    }
    
    @Override
    public boolean isSendEmailOperationSupported()
    {
        return true;
    }
    
    @Override
    public boolean isSendImOperationSupported()
    {
        return true;
    }
    
    @Override
    public boolean isFollowOperationSupported()
    {
        return false;
    }
    
    
    /**
     * Selects which per-member query collectDataFromContacts issues; both phone values call
     * getPrimaryPhoneNumbers and differ only in the adjusted flag.
     */
    private enum DataType {
        RAW_PHONE_NUMBER,
        DIALPLAN_ADJUSTED_PHONE_NUMBER,
        EMAIL_ADDRESS
    }
    
    
    /**
     * Special "static" method to use to get sub contacts for contact type 
     * obtained by de-serializing inside a UniqueKey.
     * 
     * Leaks the overall model as it uses the provider methods
     * 
     * @param uniqueKeys
     * @param bExpandAll
     * @param resultHandler
     */
    public static void getSubContactsByUniqueKeys(Collection<UniqueKey> uniqueKeys, final boolean bExpandAll, final AsyncResultHandler<Collection<UniversalContactDescriptor>> resultHandler) {
    		
    		Collection<UniversalContactDescriptor> contactDescriptors = new ArrayList<UniversalContactDescriptor>();
    		
    		UniversalContactProvider provider = ScsCommander.getInstance().getUniversalContactProvider();
    		if (provider != null) {
        			for (UniqueKey uqKey : uniqueKeys)
        			{
        				// Keys are resolved through the provider; a null means the provider holds
        				// no such contact.
        				UniversalContactDescriptor contactDescriptor = provider.getContactDescriptor(uqKey);
        				if (contactDescriptor == null) {
        					
	        				// A dialed number needs no stored data, so it is rebuilt from the key,
	        				// which serves as both phone number and display name; any other
	        				// unresolved key is logged and skipped.
	        				if (uqKey.getType() == UniversalContactType.DIALED_NUMBER_CONTACT) {
	        					contactDescriptor = new DialedNumberContactDescriptor(uqKey.getKey(), uqKey.getKey());
	                } else {
	                		Log.d("ScsCommander", "getSubContacts: could not obtain legit contact from UniversalContactDescriptor");
	                }
                }

        		    if (contactDescriptor != null) {
        		    		contactDescriptors.add(contactDescriptor);
                }
        		}
    			
    			// expand as requested
    			getSubContacts(contactDescriptors, bExpandAll, resultHandler);
    		} else {
    		    Log.e("ScsCommander", "getSubContacts: null provider " + provider);
    		    // Without a provider nothing can be resolved, so the handler gets
    		    // SCS_INTERNAL_ERROR and no list.
    		    resultHandler.postResult(ScsResult.SCS_INTERNAL_ERROR, null);
    		}
    }
    
    
    /**
     * Retrieves all sub-contacts for specified list of contacts. Leverages and leaks "flat" model
     * Expands nesting as needed.
     *  
     * @param contactDescriptors
     * @param bExpandAll
     * @param resultHandler
     */
    public static void getSubContacts(Collection<UniversalContactDescriptor> contactDescriptors, final boolean bExpandAll, final AsyncResultHandler<Collection<UniversalContactDescriptor>> resultHandler) {
    		
    		// Holds every non-group contact and, when expanding, the members of nested groups; all
    		// callbacks append to this one list, with the direct contacts first and nested members
    		// after them in the order replies arrive.
    		final Collection<UniversalContactDescriptor> subContactsToReturn = new ArrayList<UniversalContactDescriptor>();  

    		final Collection<UniversalContactDescriptor> nestedGroups = new ArrayList<UniversalContactDescriptor>();
		
    		// Example with bExpandAll true and input [person P, group G]: P goes straight into the
    		// result, G goes to nestedGroups, and the final list is P followed by G's fully
    		// expanded members. With bExpandAll false, G itself is returned as an entry.
    		for (UniversalContactDescriptor contact : contactDescriptors)
		{
			// if expandAll is requested, add to nested list for recursion
			if (bExpandAll && contact.isOfType(UniversalContactType.CONTACT_GROUP_CONTACT)) {
				
				nestedGroups.add(contact);
				
				// continue loop 
				continue;
			}
			
			subContactsToReturn.add(contact);
		}
    		
		// Without nested groups the result is posted synchronously, and an empty input yields
		// SCS_NOT_FOUND.
		if (nestedGroups.size() > 0) {
			// One count per nested group; failed groups decrement too, so a failing group only
			// loses its own members while the rest are still posted.
			final UpDownCounter subResponseCounter = new UpDownCounter(nestedGroups.size());
	    	for (final UniversalContactDescriptor nestedGroup : nestedGroups) {
	    		// Passing true makes each nested group expand its own nested groups as well, so
	    		// expansion reaches every depth.
	    		nestedGroup.getSubContacts(true, new AsyncResultHandler<Collection<UniversalContactDescriptor>>() {
					
					@Override
					public void processResult(ScsResult result,
							Collection<UniversalContactDescriptor> subContacts) {
						if (result == ScsResult.SCS_OK) {

							subContactsToReturn.addAll(subContacts);

							if (subResponseCounter.decrement()) {
								// done 
								resultHandler.postResult(subContactsToReturn.size() == 0 ? ScsResult.SCS_NOT_FOUND : ScsResult.SCS_OK, subContactsToReturn);
							}
						} else {
							// log
							Log.e("ScsCommander", "getSubContacts: could not obtain subcontacts for nested contact group  " + nestedGroup.getUniqueKey().toString() + "; result=" + result);

							if (subResponseCounter.decrement()) {
								// done 
								resultHandler.postResult(subContactsToReturn.size() == 0 ? ScsResult.SCS_NOT_FOUND : ScsResult.SCS_OK, subContactsToReturn);
							}
						}
					}
				});
	    		}
		} else {
			resultHandler.postResult(subContactsToReturn.size() == 0 ? ScsResult.SCS_NOT_FOUND : ScsResult.SCS_OK, subContactsToReturn);
		}
    }
    

    @Override
    public void getSubContacts(final boolean bExpandAll, final AsyncResultHandler<Collection<UniversalContactDescriptor>> resultHandler) {
    	
		// Both the group manager and the provider are required; if either is missing, the handler
		// gets SCS_INTERNAL_ERROR.
		ContactGroupPersistor contactGroupManager = ScsCommander.getInstance().getContactGroupManager();
		UniversalContactProvider provider = ScsCommander.getInstance().getUniversalContactProvider();
		
		if (contactGroupManager != null && provider != null) {
			
			AsyncResultHandler<ContactGroup> handler = new AsyncResultHandler<ContactGroup>() {
				
				@Override
				public void processResult(final ScsResult result, final ContactGroup group) {
					// The group is fetched asynchronously, and everything below runs in the
					// manager's callback.
					if (result == ScsResult.SCS_OK && group != null) {
						
						// Collapsing first means the members of one association are resolved as a
						// single compound contact rather than as one descriptor each.
						Collection<GroupMember> groupMembers = collapseGroupMembers(group.getMembers());
							
						// for each group member member, obtain contact descriptor from provider
						Collection<UniversalContactDescriptor> contactDescriptors = new ArrayList<UniversalContactDescriptor>();
						for (GroupMember member : groupMembers)
						{
							// Members that the provider does not know are still represented:
							// dialed numbers are rebuilt with the stored display name, and other
							// types are made through the factory with only key and display name
							// and every Trit set to FALSE.
							UniversalContactDescriptor contactDescriptor = provider.getContactDescriptor(member.getUniversalContactType(), member.getUniversalContactKey());
							if (contactDescriptor == null) {
	
								if (member.getUniversalContactType() == UniversalContactType.DIALED_NUMBER_CONTACT) {
									contactDescriptor = new DialedNumberContactDescriptor(member.getUniversalContactKey(), member.getDisplayName());
								} else {
									contactDescriptor =
										UniversalContactDescriptorFactory.getNewContact(member.getUniversalContactType(), member.getUniversalContactKey(),
											member.getDisplayName(), null, null, Trit.FALSE, Trit.FALSE, Trit.FALSE, null);
									// log
									Log.d("ScsCommander", "getSubContacts: could not obtain legit contact from UniversalContactDescriptor - making one up: " + contactDescriptor);
								}
							}
	
						    // A null from the factory leaves that member out.
						    if (contactDescriptor != null) {
								contactDescriptors.add(contactDescriptor);
							}
						}
						
						// An empty list is answered with SCS_NOT_FOUND and a null list rather than
						// being passed on.
						if (contactDescriptors.size() > 0) {
							// expand as requested
							ContactGroupContactDescriptor.getSubContacts(contactDescriptors, bExpandAll, resultHandler);
						} else {
							resultHandler.postResult(ScsResult.SCS_NOT_FOUND, null);
						}
					} else {
						// log
						Log.e("ScsCommander", "getSubContacts: could not obtain group for  " + ContactGroupContactDescriptor.this.getKey() + "; result=" + result);
						// fail
						resultHandler.postResult(result, null);
					}
				}
			};
	
			// Looks the group up by this descriptor's key, the same key used for the member count.
			contactGroupManager.getGroup(this.getKey(), handler);	
		} else {
		    Log.e("ScsCommander", "getSubContacts: null provider " + contactGroupManager + " " + provider);
            resultHandler.postResult(ScsResult.SCS_INTERNAL_ERROR, null);
		}
    }
		
    
	/**
	 * Method helps to collapse the members of the group IFF the corresponding contact is also a member of group
	 * This is possible as base on the association id, that is shared amongs the members with in the same group
	 *  
	 * @param groupMembers
	 * @return
	 */
	private static Collection<GroupMember> collapseGroupMembers(List<GroupMember> groupMembers) {
		
		Log.d("ScsCommander", "collapseGroupMembers input: " + ToStringHelper.toString(groupMembers));
		
		Collection<GroupMember> groupMembersToReturn = new ArrayList<GroupMember>();
		
		// when there are "thr UCD derived contacts" that belong to the same group, then the membership for all of them is to be 
		// collapsed in to a single one of type combination of the member contacts. 
		// We can use this to collapse a multiple "third-party" members to single i.e. from one view
		
		Set<Integer> collapsedAssociations = new HashSet<Integer>();
		// Holds the first member seen for each association whose compound contact has not been
		// found; a later successful lookup for that association removes it.
		Map<Integer, GroupMember> pendingAssociations = new HashMap<Integer, GroupMember>();
		
		UniversalContactProvider contactProvider = ScsCommander.getInstance().getUniversalContactProvider();
		
		for (GroupMember member : groupMembers)
		{
			// localy stored single contact; if included, always should be added
			if (member.getAssociationId() == -1) {
				// An association id of -1 marks a member with no association, and such a member is
				// always kept as is.
				groupMembersToReturn.add(member);
				continue;
			}
			
			// Once an association has collapsed, its remaining members are skipped.
			if (!collapsedAssociations.contains(member.getAssociationId()))
			{
				// A failed compound lookup leaves the association open, so the next member of that
				// association is tried again.
				CompoundContactDescriptor contact = contactProvider.getCompoundContactFor(member.getUniversalContactType(), member.getUniversalContactKey());
				if (contact != null) {
					
					// update collapsedAssociations set
					collapsedAssociations.add(member.getAssociationId());
					
					// remove the corresponding collapsedAssociations "key" from the members set; collapse will take precedence
					pendingAssociations.remove(member.getAssociationId());
					
					// add the single collapsed "third-party" external UCD
					groupMembersToReturn.add(new GroupMember(contact.getType_doNotTestResult(), contact.getKey(), contact.getDisplayName()));					
				} else {
					// we have not seen this association yet; add the incoming one to the pendingAssociations
					if (!pendingAssociations.containsKey(member.getAssociationId())) {
						// Only the first member of an unresolved association is kept.
						pendingAssociations.put(member.getAssociationId(), member);	
					}
					// else, we have already seen a member from that associaiton, do not overwrite
				}
			}
		}
		
		// Worked example: given A(assoc 5), B(assoc 5), C(-1) and D(assoc 7), with a compound
		// contact found for A but none for D, the output is compound(A), C, then D. B is dropped
		// because association 5 collapsed. Pending members are appended last, in HashMap iteration
		// order.
		groupMembersToReturn.addAll(pendingAssociations.values());
		
		Log.d("ScsCommander", "collapseGroupMembers output: " + ToStringHelper.toString(groupMembersToReturn));
		
		return groupMembersToReturn;
	}

	/***
     * Get number of unique (collapsed) group members to use as status message
     *
     **/
    private void setGroupStatusMessage() {
    	
    	final ContactGroupPersistor groupManagerService = ScsCommander.getInstance().getContactGroupManager();
    	int groupSize = 0;
        // Stays empty when the manager is missing or the group has no unique members, so the
        // status message is then set to the empty string.
        String groupMembersStatusString = "";

        if (groupManagerService != null) {
			groupSize = groupManagerService.getUniqueGroupMemberCount(this.getKey());
			if (groupSize > 0) {
				// A count of 1 uses the singular resource string; any larger count fills the
				// n_members format, so 4 gives that text with 4 in it.
				groupMembersStatusString = groupSize == 1 ? ScsCommander.getInstance().getResources().getString(R.string.one_member) : ScsCommander.getInstance().getResources().getString(R.string.n_members, groupSize);
			}
        }
        
        this.setStatusMessage(groupMembersStatusString);
    }
   
    /**
     * Sends one query to each of the group's direct members without expanding nested groups; a
     * nested group member answers by running this same collection on its own members. Every reply,
     * failed or not, decrements the counter, and the last one posts the combined list, or
     * SCS_NOT_FOUND if that list is empty.
     */
    private void collectDataFromContacts(final AsyncResultHandler<List<String>> resultHandler, final DataType dataType) {
        final List<String> collectedData = new ArrayList<String>();
        
        getSubContacts(false, new AsyncResultHandler<Collection<UniversalContactDescriptor>>() {

            @Override
            public void processResult(ScsResult result,
                    Collection<UniversalContactDescriptor> subContacts) {
                if (result == ScsResult.SCS_OK) {
                    final UpDownCounter resultCounter = new UpDownCounter(subContacts.size());
                    for (final UniversalContactDescriptor contact : subContacts) {
                        if (dataType == DataType.RAW_PHONE_NUMBER || dataType == DataType.DIALPLAN_ADJUSTED_PHONE_NUMBER) {
                            // The adjusted flag is true only for DIALPLAN_ADJUSTED_PHONE_NUMBER.
                            contact.getPrimaryPhoneNumbers(dataType != DataType.RAW_PHONE_NUMBER, new AsyncResultHandler<List<String>>() {
                                @Override
                                public void processResult(ScsResult result,
                                        List<String> phoneNumberList) {
                                    if (result == ScsResult.SCS_OK) {
                                        if (phoneNumberList != null) {
                                            collectedData.addAll(phoneNumberList);
                                        }
                                    } else {
                                        // A failed member is only logged; it still counts toward
                                        // completion below.
                                        Log.e("ScsCommander", "collectDataFromContacts: failed to get PrimaryCallableStrings for " + String.valueOf(contact));
                                    }
                                    
                                    if (resultCounter.decrement()) {
                                        // done
                                        resultHandler.postResult(collectedData.size() == 0 ? ScsResult.SCS_NOT_FOUND : ScsResult.SCS_OK, collectedData);
                                    }
                                }
                            });                            
                        } else if (dataType == DataType.EMAIL_ADDRESS) {
                            contact.getPrimaryEmailAddresses(new AsyncResultHandler<List<String>>() {
                                @Override
                                public void processResult(ScsResult result,
                                        List<String> emailAddressList) {
                                    if (result == ScsResult.SCS_OK) {
                                        if (emailAddressList != null) {
                                            collectedData.addAll(emailAddressList);
                                        }
                                    } else {
                                        Log.e("ScsCommander", "collectDataFromContacts: failed to get getPrimaryEmailAddresses for " + String.valueOf(contact));
                                    }
                                    
                                    if (resultCounter.decrement()) {
                                        // done
                                        resultHandler.postResult(collectedData.size() == 0 ? ScsResult.SCS_NOT_FOUND : ScsResult.SCS_OK, collectedData);
                                    }
                                }
                            });
                        }
                    }
                } else {
                    Log.e("ScsCommander", "collectDataFromContacts faield to get sub contacts: " + result);
                    // A failed member lookup passes its result code through unchanged, with no
                    // list.
                    resultHandler.postResult(result, null);
                }
            }
        });
    }
}
