/*
 * Bundles a contact descriptor with whether the follow is one-time only and which source issued
 * the follow command. getJid and getName read through to the wrapped descriptor rather than
 * storing copies, so they reflect whatever descriptor is currently set.
 */
package com.jaltatia.ScsCommander.services.ScsAgent;

import com.jaltatia.ScsCommander.ScsFollowManager;

public class FollowContactDescriptor 
{
	private ContactDescriptor m_contactDescriptor;
	private boolean m_oneTimeFollow;	
	private ScsFollowManager.FollowCommandSource mSource;	
	
	public FollowContactDescriptor(ContactDescriptor contactDescriptor, boolean oneTimeFollow, ScsFollowManager.FollowCommandSource source)
	{
		setContactDescriptor(contactDescriptor);
		setOneTimeFollow(oneTimeFollow);
		setSource(source);
	}

	public void setOneTimeFollow(boolean val)
	{
		m_oneTimeFollow = val;
	}
	
	public boolean isOneTimeFollow()
	{
		return m_oneTimeFollow;
	}
	
	public void setContactDescriptor(ContactDescriptor contactDescriptor)
	{
		m_contactDescriptor = contactDescriptor;
	}
	
	public ContactDescriptor getContactDescriptor()
	{
		return m_contactDescriptor;
	}
	
	public void setSource(ScsFollowManager.FollowCommandSource source)
	{		
		mSource = source;
	}
	
	public ScsFollowManager.FollowCommandSource getFollowCommandSource()
	{
		return mSource;
	}

	/**
	 * This dereferences the wrapped descriptor directly, so it throws NullPointerException if the
	 * descriptor is null.
	 */
	public String getJid() {
		return m_contactDescriptor.getJid();
	}	
	
	public String getName() {
		return m_contactDescriptor.getName();
	}	
}
