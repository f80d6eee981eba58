/*
 * Holds one SIP account's settings (identity, credentials, outbound proxy, addresses, QoS values,
 * per-transport ports, the TLS certificate check and transport choices) and passes them between
 * Android components as a Parcelable. writeToParcel and readFromParcel walk the fields in one
 * fixed order, and that order is the only thing tying the written data to the read data.
 * getVoipConfig turns the settings into a VoipToolkit.VoipToolkitSettings, optionally overlaid by
 * a second instance whose empty strings, zero ports and null transports count as absent. equals
 * and hashCode cover every field. A new instance starts with both transports set to AUTO.
 */
package com.jaltatia.ScsCommander.voip;

import android.os.Parcel;
import android.os.Parcelable;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Contains SIP account information
 * 
 */
public class UserVoipInfo implements Parcelable {

    /**
     * The SIP domain is never stored here; getSipDomain derives it from the server part of this
     * value.
     */
    private String identity;
    private String username;
    private String displayname;
    private String password;
    /**
     * Outbound proxy host only; setOutboundProxyPort spreads its port over all six port fields.
     */
    private String outbound;
    /**
     * Counted by equals, hashCode, the parcel and the display string, but getVoipConfig does not
     * pass it into the settings.
     */
    private boolean voipBypass;
    
    /**
     * In getVoipConfig a backup value replaces this one whenever it is non-null, even if it is
     * empty.
     */
    private String sipRegistrarFqdn;
    
    private String privateAddress;
    private String publicAddress;
    
    private String signalingQos;
    private String payloadType;

    // TCP, UDP & TLS ports
    private int tcpPrivatePort;
    /**
     * A zero port means "not set": toDisplayString skips it, getVoipConfig replaces a port only
     * with a nonzero backup port, and the String setters store zero when parsing fails.
     */
    private int udpPrivatePort;
    private int tlsPrivatePort;

    private int udpPublicPort;
    private int tcpPublicPort;
    private int tlsPublicPort;
    
    /**
     * Defaults to false; parcelled as a one-element boolean array and always taken from this
     * object in getVoipConfig.
     */
    private boolean validateTlsCert;
    
    private String voiceQos;
    private String videoQos;
    
    /**
     * The public constructor sets AUTO, but the field becomes null after setTransport(String) with
     * unmatched text or after reading a parcel that held null.
     */
    private Transport transport;
    private MediaTransport mediaTransport;
    
    // ////////////////////////////////////////////////////////////////////////
    // SIP stack transport protocols.
    public enum Transport {
        /**
         * The upper-case text is what toString returns and what writeToParcel stores, so changing
         * it changes what readFromParcel can match.
         */
        udp("UDP"), 
        tcp("TCP"), 
        both("BOTH"), 
        tls("TLS"), 
        auto("AUTO"), 
        none("NONE");

        private String mTransport;

        private Transport(String value) {
            mTransport = value;
        }

        /**
         * Returns the same text as toString.
         */
        public String getString() {
            return mTransport;
        }

        @Override
        public String toString() {
            return mTransport;
        }

        /**
         * Converts string representation of transport type the the enum value.
         * case sensitive
         * 
         * @param type String representation of transport
         * @return Transport enumeration value or null for unknown
         */
        public static Transport fromString(String type) {
            // Returning null here lets readFromParcel restore a transport that was written as
            // null.
            if (type == null) {
                return null;
            }
            // Constants are tried in declaration order and the first whose text ends with the
            // argument wins; an exact text such as "TLS" yields tls, and text that no constant's
            // text ends with yields null.
            for (Transport value : Transport.values()) {
                if (value.toString().endsWith(type)) {
                    return value;
                }
            }
            return null;
        }
    }
    
    /**
     * Media (RTP-level) transport, handled like Transport: stored by text in the parcel and
     * matched back through fromString.
     */
    public enum MediaTransport {
        rtp("RTP"),
        srtp("SRTP"),
        auto("AUTO");
        private String mTransport;
        
        private MediaTransport(String value)
        {
            mTransport = value;
        }
        
        public String getString()
        {
            return mTransport;
        }
        
        @Override
        public String toString() {
            return mTransport;
        }
        
        public static MediaTransport fromString(String type)
        {
            // Null maps to null, so a null media transport round-trips through the parcel.
            if (type == null)
            {
                return null;
            }
            for (MediaTransport value : MediaTransport.values())
            {
                // Same suffix rule as Transport.fromString; "SRTP" yields srtp and unmatched text
                // yields null.
                if (value.toString().endsWith(type))
                {
                    return value;
                }
            }
            return null;
        }
    }
    
    // ////////////////////////////////////////////////////////////////////////
    // Comparison helpers
    //
    public boolean equals(Object object) {
        boolean result = true;
        // instanceof is already false for null, so null or any other type gives false.
        if (object != null && object instanceof UserVoipInfo) {
            UserVoipInfo voip = (UserVoipInfo) object;
            // Equality compares every field on its own, and two null fields count as equal.
            result = same(displayname, voip.displayname) && same(identity, voip.identity)
                    && same(outbound, voip.outbound) && same(password, voip.password)
                    && same(username, voip.username) && voipBypass == voip.voipBypass
                    && same(privateAddress, voip.privateAddress) && same(publicAddress, voip.publicAddress)
                    && same(signalingQos, voip.signalingQos) && same(payloadType, voip.payloadType)
                    && tcpPrivatePort == voip.tcpPrivatePort && tcpPublicPort == voip.tcpPublicPort
                    && tlsPrivatePort == voip.tlsPrivatePort && tlsPublicPort == voip.tlsPublicPort
                    && validateTlsCert == voip.validateTlsCert
                    && udpPrivatePort == voip.udpPrivatePort && udpPublicPort == voip.udpPublicPort
                    && same(videoQos, voip.videoQos) && same(voiceQos, voip.voiceQos)
                    && transport == voip.transport && mediaTransport == voip.mediaTransport
                    && same(sipRegistrarFqdn, voip.sipRegistrarFqdn);
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Null-tolerant string comparison used by equals: two nulls match, and one null against text
     * does not.
     */
    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Objects that equals finds equal build the same string here, so they keep equal hash
        // codes.
        StringBuffer mine = new StringBuffer();
        mine.append(displayname).append(identity).append(outbound).append(password).append(username)
                .append(voipBypass).append(privateAddress).append(publicAddress)
                .append(signalingQos).append(payloadType)
                .append(tcpPrivatePort).append(tcpPublicPort)
                .append(tlsPrivatePort).append(tlsPublicPort)
                .append(validateTlsCert)
                .append(udpPrivatePort).append(udpPublicPort)
                .append(videoQos).append(voiceQos)
                .append(transport).append(mediaTransport)
                .append(sipRegistrarFqdn);
        // StringBuffer writes a null field as the text "null", so a null field and the string
        // "null" hash alike; that is allowed because equal hashes do not require equal objects.
        return mine.toString().hashCode();
    }

    /**
     * For readable prints
     * 
     * @return display string
     */
    public String toDisplayString() {
        // Builds one line of space-separated "Label: value" pairs that always starts with the
        // bypass flag, skips null strings and zero ports, and always ends with the TLS check
        // before the optional registrar FQDN.
        StringBuffer xml = new StringBuffer();

        xml.append("Voip Bypass: " + voipBypass);

        if (identity != null) {
            xml.append(" Identity: " + identity);
        }
        if (displayname != null) {
            xml.append(" DisplayName: " + displayname);
        }
        if (username != null) {
            xml.append(" UserName: " + username);
        }
        if (password != null) {
            // the password is deliberately left out of the display string
        }
        if (transport != null) {
            // Prints the enum's text, such as "AUTO", rather than its constant name.
            xml.append(" Transport: " + transport.toString());
        }
        if (mediaTransport != null)
        {
            xml.append(" Media Transport: " + mediaTransport.toString());
        }
        if (outbound != null) {
            xml.append(" Outbound: " + outbound);
        }
        
        if (voipBypass) {
            xml.append(" Voip bypass : " + voipBypass);
        }
        if (privateAddress != null) {
            xml.append(" Private address : " + privateAddress);
        }
        if (publicAddress != null) {
            xml.append(" Public address : " + publicAddress);
        }

        if (signalingQos != null) {
            xml.append(" Signaling QoS: " + signalingQos);
        }
        if (payloadType != null) {
            xml.append(" Payload type: " + payloadType);
        }

        if (voiceQos != null) {
            xml.append(" Voice QoS: " + voiceQos);
        }
        if (videoQos != null) {
            xml.append(" Video QoS: " + videoQos);
        }

        // Zero means unset here, so a port explicitly set to 0 is not shown.
        if (udpPrivatePort != 0) {
            xml.append(" UDP private port: " + udpPrivatePort);
        }
        if (udpPublicPort != 0) {
            xml.append(" UDP public port: " + udpPublicPort);
        }
        
        if (tcpPrivatePort != 0) {
            xml.append(" TCP private port: " + tcpPrivatePort);
        }
        if (tcpPublicPort != 0) {
            xml.append(" TCP public port: " + tcpPublicPort);
        }
        
        if (tlsPrivatePort != 0) {
            xml.append(" TLS private port: " + tlsPrivatePort);
        }
        if (tlsPublicPort != 0) {
            xml.append(" TLS public port: " + tlsPublicPort);
        }
        
        // Printed unconditionally because a boolean has no unset state.
        xml.append(" TLS certificate check: " + validateTlsCert);
        
        if (sipRegistrarFqdn != null) {
            xml.append(" SIP Registrar FQDN: " + sipRegistrarFqdn);
        }

        return xml.toString();
    }

    //
    // ////////////////////////////////////////////////////////////////////////
    // For parcelable support
    //
    @Override
    public int describeContents() {
        // Zero tells Android that the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A Parcel is read back strictly in write order, so every write here must match
        // readFromParcel position for position; adding a field means adding it at the same point
        // in both methods.
        dest.writeString(identity);
        dest.writeString(password);
        dest.writeString(username);
        dest.writeString(displayname);
        dest.writeString(outbound);
        dest.writeString(privateAddress);
        dest.writeString(publicAddress);
        dest.writeString(signalingQos);
        dest.writeString(payloadType);
        dest.writeInt(tcpPrivatePort);
        dest.writeInt(tcpPublicPort);
        dest.writeInt(tlsPrivatePort);
        dest.writeInt(tlsPublicPort);
        
        // Booleans go in as a one-element array, and the same array is reused for the second flag;
        // the reader must supply arrays of the same length, because Parcel.readBooleanArray
        // rejects a length mismatch.
        boolean[] vals = new boolean[1];
        vals[0] = validateTlsCert;
        dest.writeBooleanArray(vals);
        
        dest.writeInt(udpPrivatePort);
        dest.writeInt(udpPublicPort);
        dest.writeString(videoQos);
        dest.writeString(voiceQos);
        
        vals[0] = voipBypass;
        dest.writeBooleanArray(vals);
        
        // A null string is still written so the slot exists and the reads after it stay aligned.
        if (transport != null) {
            dest.writeString(transport.toString());
        }
        else
        {
            dest.writeString(null);
        }
        
        if (mediaTransport != null)
        {
            dest.writeString(mediaTransport.toString());
        }
        else
        {
            dest.writeString(null);
        }
        
        dest.writeString(sipRegistrarFqdn);
    }

    /**
     * Public, so an existing instance can be refilled; the reads mirror writeToParcel one for one.
     */
    public void readFromParcel(Parcel in) {
        identity = in.readString();
        password = in.readString();
        username = in.readString();
        displayname = in.readString();
        outbound = in.readString();
        privateAddress = in.readString();
        publicAddress = in.readString();
        signalingQos = in.readString();
        payloadType = in.readString();
        tcpPrivatePort = in.readInt();
        tcpPublicPort = in.readInt();
        tlsPrivatePort = in.readInt();
        tlsPublicPort = in.readInt();
        
        // One element, matching the length written by writeToParcel.
        boolean[] vals = new boolean[1];
        in.readBooleanArray(vals);
        validateTlsCert = vals[0];
        
        udpPrivatePort = in.readInt();
        udpPublicPort = in.readInt();
        videoQos = in.readString();
        voiceQos = in.readString();
        
        in.readBooleanArray(vals);
        voipBypass = vals[0];
        
        // The stored text goes back through fromString, so "AUTO" becomes auto and a stored null
        // stays null.
        transport = Transport.fromString(in.readString());
        mediaTransport = MediaTransport.fromString(in.readString());
        sipRegistrarFqdn = in.readString();
    }

    /**
     * Every other field keeps the Java default: null strings, zero ports and false flags.
     */
    public UserVoipInfo() {
        transport = Transport.auto;
        mediaTransport = MediaTransport.auto;
    }

    /**
     * Used only by CREATOR; it sets no defaults, because readFromParcel overwrites every field.
     */
    private UserVoipInfo(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Android looks up this public static field by the name CREATOR to rebuild instances from a
     * parcel.
     */
    public static final Parcelable.Creator<UserVoipInfo> CREATOR = new Parcelable.Creator<UserVoipInfo>() {
        public UserVoipInfo createFromParcel(Parcel in) {
            return new UserVoipInfo(in);
        }

        // Returns an array of nulls for Android to fill.
        public UserVoipInfo[] newArray(int size) {
            return new UserVoipInfo[size];
        }
    };

    //
    // ////////////////////////////////////////////////////////////////////////
    // Getters and Setters
    //
    public void setBypass(boolean bypass) {
        voipBypass = bypass;
    }

    public boolean getBypass() {
        return voipBypass;
    }

    public void setIdentity(String id) {
        identity = id;
    }

    public String getIdentity() {
        return identity;
    }

    public void setUsername(String name) {
        username = name;
    }

    public String getUsername() {
        return username;
    }

    public void setDisplayname(String name) {
        displayname = name;
    }

    public String getDisplayname() {
        return displayname;
    }

    public void setPassword(String pw) {
        password = pw;
    }

    public String getPassword() {
        return password;
    }

    public void setOutboundProxy(String proxy) {
        outbound = proxy;
    }

    public String getOutboundProxy() {
        return outbound;
    }
    
    /**
     * For example, passing 5060 sets all six port fields to 5060, so a later private or public
     * port setter overrides only its own field.
     */
    public void setOutboundProxyPort(int port) {
        // the same port is used for every transport
        tcpPrivatePort = port;
        tlsPrivatePort = port;
        udpPrivatePort = port;
        tcpPublicPort = port;
        tlsPublicPort = port;
        udpPublicPort = port;
    }

    public String getSipDomain() {
        // Stays null when there is no identity.
        String sipDomain = null;
        if (identity != null) {
            // Smack's parseServer returns the server part of an XMPP-style address, that is, the
            // text after '@' and before any resource part.
            sipDomain = StringUtils.parseServer(identity);
        }
        return sipDomain;
    }
    
    /**
     * Generates VoIP configuration object from current object and optional 
     * object. Object parameter used to override parameters in current object
     * @param backup may be null
     * @return
     */
    public VoipToolkit.VoipToolkitSettings getVoipConfig(UserVoipInfo backup)
    {
        // Starts from this object's values, overlays selected values from backup, then copies
        // everything into a new settings object; neither instance is changed.
        VoipToolkit.VoipToolkitSettings config = new VoipToolkit.VoipToolkitSettings();
        
        // These locals shadow the fields of the same name, so the overrides below touch only the
        // copies.
        String domain = getSipDomain();
        String username = getUsername();
        String password = getPassword();
        String displayname = getDisplayname();
        String obproxy = getOutboundProxy();
        String privateAddress = getPrivateAddress();
        String publicAddress = getPublicAddress();
        String signalQos = getSignalingQos();
        String payloadType = getPayloadType();
        String videoQos = getVideoQos();
        String voiceQos = getVoiceQos();
        int udpPrivatePort = getUdpPrivatePort();
        int udpPublicPort = getUdpPublicPort();
        int tcpPrivatePort = getTcpPrivatePort();
        int tcpPublicPort = getTcpPublicPort();
        int tlsPrivatePort = getTlsPrivatePort();
        int tlsPublicPort = getTlsPublicPort();
        boolean tlsValidate = getValidateTlsCert();
        Transport transport = getTransport();
        MediaTransport mediaTransport = getMediaTransport();
        String fqdn = getSipRegistrarFqdn();
        
        // Fill details from other "backup" info
        if (backup != null)
        {
            // Strings are replaced only when backup's value is non-null and non-empty; the domain
            // comes from backup's identity, so a backup without identity keeps this object's
            // domain.
            String tmpstr = backup.getSipDomain();
            if (tmpstr != null && tmpstr.length() > 0)
            {
                domain = tmpstr;
            }
            tmpstr = backup.getUsername();
            if (tmpstr != null && tmpstr.length() > 0)
            {
                username = tmpstr;
            }
            tmpstr = backup.getPassword();
            if (tmpstr != null && tmpstr.length() > 0)
            {
                password = tmpstr;
            }
            tmpstr = backup.getDisplayname();
            if (tmpstr != null && tmpstr.length() > 0)
            {
                displayname = tmpstr;
            }
            tmpstr = backup.getOutboundProxy();
            if (tmpstr != null && tmpstr.length() > 0)
            {
                obproxy = tmpstr;
            }
            
            // Ports are replaced only when nonzero; for example, this udpPrivatePort 5060 with
            // backup 0 stays 5060, and with backup 5070 becomes 5070.
            int tmp = backup.getUdpPrivatePort();
            if (tmp != 0)
            {
                udpPrivatePort = tmp;
            }
            tmp = backup.getUdpPublicPort();
            if (tmp != 0)
            {
                udpPublicPort = tmp;
            }
            tmp = backup.getTcpPrivatePort();
            if (tmp != 0)
            {
                tcpPrivatePort = tmp;
            }
            tmp = backup.getTcpPublicPort();
            if (tmp != 0)
            {
                tcpPublicPort = tmp;
            }
            tmp = backup.getTlsPrivatePort();
            if (tmp != 0)
            {
                tlsPrivatePort = tmp;
            }
            tmp = backup.getTlsPublicPort();
            if (tmp != 0)
            {
                tlsPublicPort = tmp;
            }
            // A null transport in backup, such as one set from unmatched text, leaves this
            // object's transport in place.
            Transport t = backup.getTransport();
            if (t != null)
            {
                transport = t;
            }
            MediaTransport mt = backup.getMediaTransport();
            if (mt != null)
            {
                mediaTransport = mt;
            }
            
            // Unlike the other strings, only null is skipped here, so an empty FQDN in backup
            // replaces this one.
            tmpstr = backup.getSipRegistrarFqdn();
            if (tmpstr != null)
            {
                fqdn = tmpstr;
            }
        }
        
        config.setSipDomain(domain);
        config.setOutboundProxy(obproxy);
        config.setSipUsername(username);
        config.setSipPassword(password);
        config.setDisplayname(displayname);
        
        // Addresses, QoS values, payload type and the TLS check are never taken from backup; they
        // always come from this object.
        config.setPrivateAddress(privateAddress);
        config.setPublicAddress(publicAddress);
        config.setSignalingQos(signalQos);
        config.setPayloadType(payloadType);
        config.setVideoQos(videoQos);
        config.setVoiceQos(voiceQos);
        
        config.setUdpPrivatePort(udpPrivatePort);
        config.setUdpPublicPort(udpPublicPort);
        config.setTcpPrivatePort(tcpPrivatePort);
        config.setTcpPublicPort(tcpPublicPort);
        config.setTlsPrivatePort(tlsPrivatePort);
        config.setTlsPublicPort(tlsPublicPort);
        config.setValidateCerts(tlsValidate);
        config.setTransport(transport);
        config.setMediaTransport(mediaTransport);
        
        config.setFqdn(fqdn);
        
        return config;
    }

	public void setPrivateAddress(String privateAddress) {
		this.privateAddress = privateAddress;
	}

	public String getPrivateAddress() {
		return privateAddress;
	}

	public void setPublicAddress(String publicAddress) {
		this.publicAddress = publicAddress;
	}

	public String getPublicAddress() {
		return publicAddress;
	}

	public int getUdpPrivatePort() {
		return udpPrivatePort;
	}

	public int setTcpPrivatePort() {
		return tcpPrivatePort;
	}

	public int getUdpPublicPort() {
		return udpPublicPort;
	}

	public int getTlsPrivatePort() {
		return tlsPrivatePort;
	}

	public int getTcpPrivatePort() {
		return tcpPrivatePort;
	}

	public int getTlsPublicPort() {
		return tlsPublicPort;
	}
	
	public int getTcpPublicPort() {
		return tcpPublicPort;
	}
	
	public boolean getValidateTlsCert() {
		return validateTlsCert;
	}

	/**
	 * Parsing failure stores zero, the unset value; null, empty or non-numeric text such as "50a"
	 * all give 0, and the stack trace is only printed.
	 */
	public void setUdpPrivatePort(String udpPrivatePort) {
		try {
            this.udpPrivatePort = Integer.parseInt(udpPrivatePort);
        }
        catch (NumberFormatException e) {
            e.printStackTrace();
            this.udpPrivatePort = 0;
        }
	}

	/**
	 * Same parse-or-zero rule as setUdpPrivatePort.
	 */
	public void setTcpPrivatePort(String tcpPrivatePort) {
		try {
            this.tcpPrivatePort = Integer.parseInt(tcpPrivatePort);
        }
        catch (NumberFormatException e) {
            e.printStackTrace();
            this.tcpPrivatePort = 0;
        }
	}

	public void setUdpPublicPort(String udpPublicPort) {
		try {
            this.udpPublicPort = Integer.parseInt(udpPublicPort);
        }
        catch (NumberFormatException e) {
            e.printStackTrace();
            this.udpPublicPort = 0;
        }
	}

	public void setTlsPrivatePort(String tlsPrivatePort) {
		try {
            this.tlsPrivatePort = Integer.parseInt(tlsPrivatePort);
        }
        catch (NumberFormatException e) {
            e.printStackTrace();
            this.tlsPrivatePort = 0;
        }
	}

	public void setTlsPublicPort(String tlsPublicPort) {
		try {
            this.tlsPublicPort = Integer.parseInt(tlsPublicPort);
        }
        catch (NumberFormatException e) {
            e.printStackTrace();
            this.tlsPublicPort = 0;
        }
	}

	public void setValidateTlsCert(boolean validateTlsCert) {
		this.validateTlsCert = validateTlsCert;
	}

	public void setTcpPublicPort(String tcpPublicPort) {
		try {
            this.tcpPublicPort = Integer.parseInt(tcpPublicPort);
        }
        catch (NumberFormatException e) {
            e.printStackTrace();
            this.tcpPublicPort = 0;
        }
	}

	public void setSignalingQos(String signalingQos) {
		this.signalingQos = signalingQos;
	}

	public void setPayloadType(String payloadType) {
		this.payloadType = payloadType;
	}

	public void setVoiceQos(String voiceQos) {
		this.voiceQos = voiceQos;
	}

	public void setVideoQos(String videoQos) {
		this.videoQos = videoQos;
	}

	public String getSignalingQos() {
		return signalingQos;
	}

	public String getPayloadType() {
		return payloadType;
	}

	public String getVoiceQos() {
		return voiceQos;
	}

	public String getVideoQos() {
		return videoQos;
	}

    public String getSipRegistrarFqdn() {
        return sipRegistrarFqdn;
    }

    public void setSipRegistrarFqdn(String sipRegistrarFqdn) {
        this.sipRegistrarFqdn = sipRegistrarFqdn;
    }

    public Transport getTransport() {
        return transport;
    }

    /**
     * Text is matched through Transport.fromString, so unmatched text or null clears the transport
     * to null rather than keeping the old value.
     */
    public void setTransport(String type) {
        transport = Transport.fromString(type);
    }

    public void setTransport(Transport transport) {
        this.transport = transport;
    }

    public MediaTransport getMediaTransport() {
        return mediaTransport;
    }

    /**
     * Same as setTransport(String): unmatched text or null sets the media transport to null.
     */
    public void setMediaTransport(String type) {
        mediaTransport = MediaTransport.fromString(type);
    }

    public void setMediaTransport(MediaTransport mediaTransport) {
        this.mediaTransport = mediaTransport;
    }
}
