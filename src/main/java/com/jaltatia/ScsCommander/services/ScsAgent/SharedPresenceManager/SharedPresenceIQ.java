/*
 * An XMPP IQ that carries a presence mode and status message under its own namespace.
 * PresencePublisher uses it both to request the shared presence (a GET with no fields set) and to
 * set it (a SET with mode and status). Only status and mode are written into the packet's child
 * element. The telephony and calendar fields are stored and shown by toString but never serialized
 * here.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.SharedPresenceManager;

import java.util.Date;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

public class SharedPresenceIQ extends IQ
{
	// For calendar-based presence status
	public enum EventType { appointment, meeting }
	/**
	 * Written as the namespace of the query child element of every packet built by this class.
	 */
	public final static String SHARED_PRESENCE_IQ_NAMESPACE = "jaltatia:iq:shared-presence";

	private Presence.Mode m_mode;
	private String m_status;
	private boolean m_isTelephonyDND;
	private boolean m_isOnPhone;

	private EventType m_eventType;
	private Date m_startDate;
	private Date m_endDate;
	
	public SharedPresenceIQ()
	{
	}
	
	public void setMode(Presence.Mode mode)
	{
		m_mode = mode;
	}
	
	public void setStatus(String status)
	{
		m_status = status;
	}
	
	public void setTelephonyDND(boolean isTelephonyDND)
	{
		m_isTelephonyDND = isTelephonyDND;
	}
	
	public void setOnThePhone(boolean isOnThePhone)
	{
		m_isOnPhone = isOnThePhone;
	}
	
	public void setEventType(EventType eventType)
	{
		m_eventType = eventType;
	}
	
	public void setStartDate(Date start_date)
	{
		m_startDate = start_date;
	}
	
	public void setEndDate(Date end_date)
	{
		m_endDate = end_date;
	}
	
	public Presence.Mode getMode()
	{
		return m_mode;
	}	

	public String getStatus()
	{
		return m_status;
	}	
	
	public boolean isTelephonyDND()
	{
		return m_isTelephonyDND;
	}	

	public boolean isOnPhone()
	{
		return m_isOnPhone;
	}
	
	public EventType getEventType() 
	{
		return m_eventType;
	}
	
	public Date getStartDate() 
	{
		return m_startDate;
	}
	
	public Date getEndDate() 
	{
		return m_endDate;
	}
	
	@Override
	public String getChildElementXML()
	{
		// Prepare the packet structure
		StringBuilder buf = new StringBuilder();
		buf.append("<query xmlns=\"");
		buf.append(SHARED_PRESENCE_IQ_NAMESPACE);
		buf.append("\">");
		// A null status is left out entirely. A non-null one is XML-escaped, so a status of a<b is
		// sent as a&lt;b.
		if( m_status != null)
		{
			buf.append("<status>");
			buf.append(StringUtils.escapeForXML(m_status));
			buf.append("</status>");
		}
		// When neither status nor mode is set, as for the GET request, the child is just an empty
		// query element in this namespace.
		if( m_mode != null)
		{
			buf.append("<mode>");
			buf.append(m_mode.toString());
			buf.append("</mode>");
		}
		buf.append("</query>");
		return buf.toString();
	}

	@Override
	public String toString() 
	{
		return "SharedPresenceIQ [m_endDate=" + m_endDate + ", m_eventType="
				+ m_eventType + ", m_isOnPhone=" + m_isOnPhone
				+ ", m_isTelephonyDND=" + m_isTelephonyDND + ", m_mode="
				+ m_mode + ", m_startDate=" + m_startDate + ", m_status="
				+ m_status + "]";
	}

	public boolean hasPresenceInformation()
	{
		// Only the mode decides. An IQ carrying just a status reports no presence, and
		// PresencePublisher's getPresenceFrom then returns null for it.
		return m_mode != null;   // for now this will do.
	}
}
