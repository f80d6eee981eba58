package com.jaltatia.ScsCommander.ContactGroupManager;

import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.UniversalContactProvider.CompoundContactDescriptor;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactDescriptor;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactType;
import com.jaltatia.ScsCommander.logging.ScsLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContactGroup
{
   private static ScsLog Log = new ScsLog(ContactGroup.class);

   public enum Type
   {
      PERSONAL_GROUP
   }

   ContactGroup()
   {
   }

   ContactGroup(ContactGroup clone)
   {
      // copies the member list; the members themselves are shared.
      this.mName = clone.mName;
      this.mType = clone.mType;
      this.mId = clone.mId;

      if (clone.mMembers != null)
      {
         this.mMembers = new ArrayList<GroupMember>(clone.mMembers);
      }
   }

   /**
    * A null members list throws here. The id stays null until setId is called.
    */
   public ContactGroup(String name, Type type, ArrayList<GroupMember> members)
   {
      mName = name;
      mType = type;
      for (GroupMember groupMember : members)
      {
         addMember(groupMember);
      }
   }


   public String getName()
   {
      return mName;
   }

   public void setName(String mName)
   {
      this.mName = mName;
   }

   public Type getType()
   {
      return mType;
   }

   public void setType(Type mType)
   {
      this.mType = mType;
   }

   public String getId()
   {
      return mId;
   }


   /**
    * Returns the live list, so changes made through it change the group. With no list yet, the
    * empty list returned cannot be modified.
    */
   public List<GroupMember> getMembers()
   {
      if (mMembers != null)
      {
         return mMembers;
      }
      else
      {
         return Collections.emptyList();
      }
   }

   /**
    * Returns the number of *persons* in this group.
    * 
    * The total number of group members might be bigger
    * 
    * @return the number of unique members
    */
   public int getUniqueMembersCount()
   {
      int uniqueMembers = 0;
      // Members that share an association id count as one person. Ids -1, -1, 3, 3, 4 give 4.
      Set<Integer> persons = new HashSet<Integer>();
      List<GroupMember> groupMembers = getMembers();

      for (GroupMember groupMember : groupMembers)
      {
         // Unassociated members are always counted.
         // Otherwise, increment only if this person hasn't already been counted.
         if (groupMember.getAssociationId() == -1 ||
             persons.add(groupMember.getAssociationId()))
         {
            uniqueMembers++;
         }
      }

      return uniqueMembers;
   }

   public int getMembersCount()
   {
      return getMembers().size();
   }

   public void addMember(GroupMember gm)
   {
      if (mMembers == null)
      {
         mMembers = new ArrayList<GroupMember>();
      }
      // If this is a compound contact, add a group member for each sub contact.
      // Otherwise, add the group member if it isn't already present.
      if (gm.getUniversalContactType() == UniversalContactType.COMPOUND_CONTACT)
      {
         UniversalContactDescriptor descriptor = ScsCommander.getInstance().getUniversalContactProvider().getContactDescriptor(gm.getUniversalContactType(), gm.getUniversalContactKey());
         if (descriptor != null && descriptor instanceof CompoundContactDescriptor)
         {
            CompoundContactDescriptor compoundContact = (CompoundContactDescriptor)descriptor;
            // Every sub-contact of one compound contact shares a fresh association id, one above
            // the highest in use. Ids 0 and 2 present give 3; an empty list or only -1 members
            // give 0.
            int currAssociationId = getNextAssociationId();
            for (UniversalContactDescriptor subContact : compoundContact.getSubContacts())
            {
               GroupMember member = new GroupMember(subContact.getType_doNotTestResult(), subContact.getKey(), subContact.getDisplayName(), currAssociationId);
               // Each sub-contact goes through the duplicate check, so one already in the group is
               // skipped and keeps its old association id.
               addMember(member);
            }
         }
         else
         {
            Log.e("ScsCommander", "addMember: could not find compond contact for " + gm + ": " + descriptor);
         }
      }
      else if (!mMembers.contains(gm))
      {
         mMembers.add(gm);
      }
   }

   public void addMembers(Collection<GroupMember> newMembers)
   {
      for (GroupMember member : newMembers)
      {
         addMember(member);
      }
   }

   /**
    * Replaces the current list of group members with the new list passed in.
    * 
    * @param newMembers
    */
   public void updateMembers(Collection<GroupMember> newMembers)
   {
      // Clearing first lets association ids restart from 0 for the new members.
      removeAllMembers();
      addMembers(newMembers);
   }
   

   /**
    * Removes the member matching the given contact.
    * 
    * For a compound contact, removes the member matching each of its sub-contacts.
    * @param uniDesc
    */
   public void removeMember(UniversalContactDescriptor uniDesc)
   {
      Log.d("ScsCommander", "removeMember: " + uniDesc);

      if (uniDesc.getType_doNotTestResult() == UniversalContactType.COMPOUND_CONTACT)
      {
         // Remove all the contacts this compound contact contains.
         CompoundContactDescriptor compoundContact = (CompoundContactDescriptor)uniDesc;

         for (UniversalContactDescriptor contact : compoundContact.getSubContacts())
         {
            GroupMember member = findGroupMemberByTypeAndKey(contact.getType_doNotTestResult(), contact.getKey());
            if (member != null)
            {
               // Removes only the member matching this sub-contact.
               removeMember(member);
            }
         }
      }
      else
      {
         // Remove one member.
         GroupMember member = findGroupMemberByTypeAndKey(uniDesc.getType_doNotTestResult(), uniDesc.getKey());
         // A null result is passed on; removing null from the list returns false and changes
         // nothing.
         removeMember(member);
      }
   }

   public boolean removeMember(GroupMember member)
   {
      Log.d("ScsCommander", "removeMember: " + member);
      boolean removeResult = false;

      if (mMembers != null)
      {
         removeResult = mMembers.remove(member);
      }

      return removeResult;
   }


   public void removeAllMembers()
   {
      if (mMembers != null)
      {
         mMembers.clear();
      }
   }

   public String toString()
   {
      return getName();
   }

   public String toDetailedString()
   {
      StringBuilder sb = new StringBuilder();
      sb.append("ContactGroup [mName=").append(mName).append(", mId=").append(mId).append(", mType=").append(mType).append(", mMembers=:");
      if (mMembers != null)
      {
         for (GroupMember gm : mMembers)
         {
            sb.append("\r\n           ").append(gm.toString());
         }
         sb.append("]\r\n");
      }
      else
      {
         sb.append("<Null member list>");
      }

      return sb.toString();
   }

   void setId(String id)
   {
      mId = id;
   }

   /**
    * Scans every member, so the cost grows with group size. Unassociated members (-1) never raise
    * the result.
    */
   private int getNextAssociationId()
   {
      int nextAssociationId = 0;
      if (mMembers != null)
      {
         for (GroupMember groupMember : mMembers)
         {
            if (groupMember.getAssociationId() >= nextAssociationId)
            {
               nextAssociationId = groupMember.getAssociationId() + 1;
            }
         }
      }
      return nextAssociationId;
   }


   /**
    * Find a member with a given type and key.
    * @return the member, or null if none found.
    */
   private GroupMember findGroupMemberByTypeAndKey(UniversalContactType targetType, String targetKey)
   {
      // Returns the first match only.
      for (GroupMember foundMember : getMembers())
      {
         if (foundMember.getUniversalContactType() == targetType && foundMember.getUniversalContactKey().equals(targetKey))
         {
            return foundMember;
         }
      }
      return null;
   }


   private String           mName;
   private Type             mType;
   private String           mId             = null;

   private ArrayList<GroupMember> mMembers        = null;



}
