/*
 * Answers phone, email, postal-address and calendar queries for one roster contact, with every
 * lookup keyed by the bare JID that the constructor copies from the key. Phone, email and postal
 * results arrive asynchronously: they are fetched as UserContactInfo through the roster
 * contact-info manager and reported through the caller's handler with an ScsResult code. The
 * primary email type is remembered in shared preferences under the contact's unique key. It is
 * checked against current contact info before use and chosen again when it no longer yields an
 * address. Every operation-support flag returns true.
 */
package com.jaltatia.ScsCommander.UniversalContactProvider;

import com.jaltatia.ScsCommander.DirectoryManager.AsyncResultHandler;
import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.RosterUserContactInfoManager;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.ScsSharedPreferences;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsUserAddress;
import com.jaltatia.ScsCommander.services.ScsAgent.UserContactInfo;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppPresence;
import com.jaltatia.ScsCommander.utils.ui.CalendarInfoStringCreator;

import java.util.ArrayList;
import java.util.List;

/**
 * Contact descriptor for a roster contact; contact details are obtained through the
 * {@link RosterUserContactInfoManager}.
 */
public class RosterContactDescriptor extends UniversalContactDescriptor {
	private static ScsLog Log = new ScsLog(RosterContactDescriptor.class);

	public RosterContactDescriptor(UniversalContactType typeId, String key, String jid,
			XmppPresence presence, String uniqueProviderKey, Trit hasCalInfo,
			Trit hasEmails, Trit hasPostalAddresses, List<String> availableResources) {
		super(typeId, key, jid, presence, uniqueProviderKey, hasCalInfo, hasEmails, hasPostalAddresses, availableResources);
		// The bare JID comes from the key, not from the jid argument, and every lookup below
		// passes getBareJid(), so the key must be usable as the bare JID.
		this.setBareJid( getKey() );
	}

	@Override
	public void getPrimaryPhoneNumbers(final boolean e164format,
			final AsyncResultHandler<List<String>> resultHandler) {
		RosterUserContactInfoManager  m = ScsCommander.getInstance().getRosterUserContactInfoManager();
		// When the manager is missing or unsupported, the fallback answer is a one-element list
		// holding the bare JID itself; if the JID is null the list holds a single null and the
		// code is SCS_NOT_FOUND.
		if ( m == null || ! m.isPaucUserContactInfoSupported())
		{
			Log.e("ScsCommander", "getPrimaryPhoneNumbers: RosterUserContactInfoManager is null or PaucUserContactInfo not supported: " + m );
			String jid = getBareJid();
			List<String> rv = new ArrayList<String>();
			rv.add(jid);
			resultHandler.postResult( (jid == null ? ScsResult.SCS_NOT_FOUND : ScsResult.SCS_OK ), rv );
		} else {
			// Only the work voice number is consulted; a null or empty number gives SCS_NOT_FOUND
			// with a null list, and any lookup failure passes its own code through with a null
			// list.
			m.getUserContactInfo( getBareJid(), new AsyncResultHandler<UserContactInfo>() {
				@Override
				public void processResult(ScsResult rc, UserContactInfo result) {
					if ( rc == ScsResult.SCS_OK )
					{
						String number = result.getPhoneWorkVoice();
						if ( number != null && number.length() > 0 )
						{
							List<String> rv = new ArrayList<String>();
							rv.add(number);
							resultHandler.postResult( rc, rv );
						} else {
							resultHandler.postResult( ScsResult.SCS_NOT_FOUND, null );
						}
					} else {
						resultHandler.postResult( rc, null );
					}
				}});
		}
	}

	@Override
	public void getPhoneNumberForType(int typeId, boolean e164format,
			final AsyncResultHandler<List<String>> resultHandler) {
		// 3 is the only phone number type offered by roster contacts
		if ( typeId == 3 )
		{
			// Type 3 is the one type reported by getPrimaryPhoneNumberType and
			// getAvailablePhoneNumberTypes, so these three methods must change together.
			getPrimaryPhoneNumbers(e164format, resultHandler);
		} else {
			resultHandler.postResult( ScsResult.SCS_NOT_FOUND, null);
		}
	}

	@Override
	public void getPrimaryPhoneNumberType(
			AsyncResultHandler<Integer> resultHandler) {
		resultHandler.postResult( ScsResult.SCS_OK, 3 );
	}

	@Override
	public void getAvailablePhoneNumberTypes(
			AsyncResultHandler<List<Integer>> resultHandler) {
		List<Integer> types = new ArrayList<Integer>();
		types.add( 3 );

		resultHandler.postResult( ScsResult.SCS_OK, types );
	}

	@Override
	public String getCalendarInfoAsString() {
		// TRUE asks the agent for calendar presence, FALSE gives the fixed not-in-a-meeting text,
		// and any other Trit value falls through to return null.
		switch ( this.hasCalendarInfo() )
		{
			case TRUE :
			{
				ScsAgentService.LocalBinder m = ScsCommander.getInstance().getScsAgent();
				if ( m != null )
				{
					return CalendarInfoStringCreator.toString(m.getCalendarPresenceInformation(getBareJid()),ScsCommander.getInstance().getApplicationContext());
				} else {
					Log.e( "ScsCommander", "getCalendarInfoAsString: null scs agent");
				}
				// Reached only when the agent binder is null, so a missing agent reads the same as
				// having no calendar info.
				return ScsCommander.getInstance().getApplicationContext().getResources().getString( R.string.not_in_a_meeting );
			}
			case FALSE :
				return ScsCommander.getInstance().getApplicationContext().getResources().getString( R.string.not_in_a_meeting );
		}
		return null;
	}

	@Override
	public void getPrimaryEmailAddresses(
			final AsyncResultHandler<List<String>> resultHandler) {
		// Requires the agent binder even though the addresses themselves come from the
		// contact-info manager. It then chains type resolution into the per-type lookup, so one
		// call can trigger several contact-info fetches.
		if ( ScsCommander.getInstance().getScsAgent() != null )
		{
			getPrimaryEmailAddressType( new AsyncResultHandler<Integer>() {
				@Override public void processResult(ScsResult rc, Integer emailType) {
					if ( rc == ScsResult.SCS_OK && emailType != null )
					{
						getEmailAddressesForType(emailType, resultHandler );
					} else {
						resultHandler.postResult(rc, null);
					}
				}});
		} else {
			Log.e("ScsCommander", "getPrimaryEmailAddresses: null scs agent");
			resultHandler.postResult(ScsResult.SCS_INTERNAL_ERROR, null);
		}
	}

	@Override
	public void getEmailAddressesForType(final int emailType,
			final AsyncResultHandler<List<String>> resultHandler) {
		Log.d("ScsCommander", "getEmailAddressesForType: from prefs: " + emailType );
		// An emailType other than 1 or 2 leaves the list empty and is reported as SCS_NOT_FOUND
		// with a null list.
		getContactInfo( new AsyncResultHandler<UserContactInfo>() {
			@Override public void processResult(ScsResult rc, UserContactInfo userInfo) {
				List<String>rv = new ArrayList<String>();
				if ( rc == ScsResult.SCS_OK && userInfo != null )
				{
					// 2: work email, 1: home email
					if ( emailType == 2 )
					{
						if ( userInfo.getEmailWork() != null && userInfo.getEmailWork().length() > 0 )
						{
							rv.add( userInfo.getEmailWork() );
						}
					} else if ( emailType == 1 ) {
						if ( userInfo.getEmailHome() != null && userInfo.getEmailHome().length() > 0 )
						{
							rv.add( userInfo.getEmailHome() );
						}
					}
					if ( rv.size() > 0 )
					{
						resultHandler.postResult( ScsResult.SCS_OK , rv );
					} else {
						resultHandler.postResult( ScsResult.SCS_NOT_FOUND, null );
					}
				} else {
					Log.e( "ScsCommander", "getEmailAddressesForType faield to obtain userInfo for " + getBareJid() + "rc: " + rc + "; " + this.toString() );
					resultHandler.postResult( rc , null );
				}
			}});
	}

	@Override
	public void getPrimaryEmailAddressType(
			final AsyncResultHandler<Integer> resultHandler) {
		// -1 means no primary email type has been stored yet
		int OneTimeFilledEmailType = ScsSharedPreferences.getInstance().getPrimaryEmailType( getUniqueKey(), -1);
		// A stored type is trusted only if it still yields at least one address. Otherwise it is
		// cleared to -1 and this method calls itself to pick a new one.
		Log.d( "ScsCommander", "getPrimaryEmailAddressType: from prefs: " + OneTimeFilledEmailType );
		if ( OneTimeFilledEmailType != -1 )
		{
			final int primaryEmailType = OneTimeFilledEmailType;
			this.getEmailAddressesForType(OneTimeFilledEmailType, new AsyncResultHandler<List<String>>(){
				@Override
				public void processResult(ScsResult rc, List<String> filledEmailTypes) {
					// For example, if type 1 was stored and the home email has since been emptied,
					// getEmailAddressesForType answers SCS_NOT_FOUND, which triggers the reset.
					if ( rc == ScsResult.SCS_OK && filledEmailTypes != null && filledEmailTypes.size() > 0 )
					{
						resultHandler.postResult(ScsResult.SCS_OK, primaryEmailType);
					} else {
						Log.d( "ScsCommander", "getPrimaryEmailAddressType no longer valid - reseeding it" );
						ScsSharedPreferences.getInstance().setPrimaryEmailType( getUniqueKey(), -1);
						RosterContactDescriptor.this.getPrimaryEmailAddressType(resultHandler);
					}
				}});
		} else {
			getAvailableEmailAddressTypes( new AsyncResultHandler<List<Integer>>(){
				@Override
				public void processResult(ScsResult rc, List<Integer> filledEmailTypes) {
					if ( rc == ScsResult.SCS_OK && filledEmailTypes != null )
					{
						// When no email is set, getAvailableEmailAddressTypes answers
						// SCS_NOT_FOUND with an empty list, so that case is reported by the outer
						// else branch with that code.
						if ( filledEmailTypes.size() > 0 )
						{
							// The available types list work (2) before home (1), so a contact with
							// both emails gets 2 saved as its primary type.
							int emailType = filledEmailTypes.iterator().next();
							Log.d("ScsCommander", "getPrimaryEmailAddressType saving pref " + emailType );
							ScsSharedPreferences.getInstance().setPrimaryEmailType( getUniqueKey(), emailType );
							resultHandler.postResult(ScsResult.SCS_OK, emailType);
						} else {
							Log.e("ScsCommander", "getPrimaryEmailType: contact: " + RosterContactDescriptor.this.getBareJid() + " has no emails set: " + this.toString() );
							resultHandler.postResult( ScsResult.SCS_NOT_FOUND, null );
						}
					} else {
						Log.e( "ScsCommander", "getPrimaryEmailType faield to obtain email address types for: " + getBareJid() + " rc: " + rc + "; " + this.toString() );
						resultHandler.postResult( rc , null );
					}
				}});
		}
	}

	@Override
	public void getAvailableEmailAddressTypes(
			final AsyncResultHandler<List<Integer>> resultHandler) {
		// The list is created before the asynchronous fetch and filled only inside the callback.
		final List<Integer> rv = new ArrayList<Integer>();
		getContactInfo( new AsyncResultHandler<UserContactInfo>(){
			@Override
			public void processResult(ScsResult rc, UserContactInfo userInfo) {
				if ( rc == ScsResult.SCS_OK && userInfo != null )
				{
					if ( userInfo.getEmailWork() != null && userInfo.getEmailWork().length() > 0 )
					{
						rv.add( 2 );
					}
					if ( userInfo.getEmailHome() != null && userInfo.getEmailHome().length() > 0 )
					{
						rv.add( 1 );
					}
					// When neither email is set, the handler gets an empty list, not null,
					// together with SCS_NOT_FOUND.
					resultHandler.postResult( rv.size() > 0 ? ScsResult.SCS_OK : ScsResult.SCS_NOT_FOUND , rv );
				} else {
					Log.e( "ScsCommander", "getAvailableEmailAddressTypes faield to obtain userInfo for: " + getBareJid() + " rc: " + rc + "; " + this.toString() );
					resultHandler.postResult( rc , null );
				}
			}});
	}

	@Override
	public void getPostalAddressByType(final int addressType,
			final AsyncResultHandler<List<ScsUserAddress>> resultHandler) {
		final List<ScsUserAddress> rv = new ArrayList<ScsUserAddress>();
		getContactInfo( new AsyncResultHandler<UserContactInfo>(){
			@Override public void processResult(ScsResult rc, UserContactInfo userInfo)
			{
				if ( rc == ScsResult.SCS_OK && userInfo!= null )
				{
					ScsUserAddress emailAddress = null;
					// 2: office address, 1: home address
					if ( addressType == 2 ) {
						emailAddress = userInfo.getOfficeAddress();
					} else if ( addressType == 1 ) {
						emailAddress = userInfo.getHomeAddress();
					}
					// An address object that exists but reports isSet() false is left out.
					if (  emailAddress != null && emailAddress.isSet() )
					{
						rv.add( emailAddress );
					}
				} else {
					// A failed fetch is only logged here; the code after the branch still posts a
					// result.
					Log.e( "ScsCommander", "getPostalAddressByType faield to obtain userInfo for " + getBareJid() + "rc: " + rc + "; " + this.toString() );
				}
				// rv is never null here. A failed contact-info fetch is therefore reported as
				// SCS_NOT_FOUND with an empty list instead of passing the fetch's own code
				// through, unlike the sibling methods.
				resultHandler.postResult(rv != null && rv.size() > 0 ? ScsResult.SCS_OK : ScsResult.SCS_NOT_FOUND, rv);
			}});
	}

	@Override
	public void getPostalAddressTypes(
			final AsyncResultHandler<List<Integer>> resultHandler) {
		final List<Integer> rv = new ArrayList<Integer>();
		getContactInfo( new AsyncResultHandler<UserContactInfo>(){
			@Override public void processResult(ScsResult rc, UserContactInfo userInfo) {
				if ( rc == ScsResult.SCS_OK && userInfo != null )
				{
					// Only null is checked here, not isSet(), so a type listed here can still give
					// SCS_NOT_FOUND from getPostalAddressByType. As with email, office (2) is
					// listed before home (1).
					if ( userInfo.getOfficeAddress() != null )
					{
						rv.add( 2 );
					}
					if ( userInfo.getHomeAddress() != null )
					{
						rv.add( 1 );
					}
					resultHandler.postResult( rv.size() > 0 ? ScsResult.SCS_OK : ScsResult.SCS_NOT_FOUND , rv );
				} else {
					Log.e( "ScsCommander", "getPostalAddressTypes faield to obtain userInfo for: " + getBareJid() + " rc: " + rc + "; " + this.toString() );
					resultHandler.postResult( rc , null );
				}
			}});
	}

	/**
	 * Shared fetch used by the email and postal lookups. Unlike getPrimaryPhoneNumbers it does not
	 * check isPaucUserContactInfoSupported; a null manager gives SCS_INTERNAL_ERROR with null.
	 */
	void getContactInfo( AsyncResultHandler<UserContactInfo> resultHandler)
	{
		RosterUserContactInfoManager  m = ScsCommander.getInstance().getRosterUserContactInfoManager();
		if ( m != null )
		{
			m.getUserContactInfo( getBareJid(), resultHandler );
		} else {
			Log.e("ScsCommander", "getContactInfo: RosterUserContactInfoManager null");
			resultHandler.postResult(ScsResult.SCS_INTERNAL_ERROR, null);
		}
	}

	/**
	 * This flag and the three below return true no matter which details the contact actually has.
	 */
	@Override
	public boolean isSendEmailOperationSupported() {
		return true;
	}

	@Override
	public boolean isCallOperationSupported() {
		return true;
	}

	@Override
	public boolean isSendImOperationSupported() {
		return true;
	}

	@Override
	public boolean isFollowOperationSupported() {
		return true;
	}

}
