/*
 * Parses the sip-info XML reply of an HTTP GET into a UserVoipInfo and attaches it to the outgoing
 * intent under user_voip_info. parseSuccessfulResponse builds a UserVoipInfoParser, which
 * registers one android.sax end-text listener per element and then streams the body. The result
 * stays in mUserInfo until sendResponse reads it. Ports can arrive either per transport or as
 * combined elements that write several port fields at once, so where both forms are present, the
 * element that closes last decides the value.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.RestResponseProcessors;

import android.content.Context;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import com.jaltatia.ScsCommander.services.ScsAgent.RestClient;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;
import com.jaltatia.ScsCommander.utils.RestCommandUtil;
import com.jaltatia.ScsCommander.voip.UserVoipInfo;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.xml.sax.SAXException;

public class GetUserVoipInfoRestResponseProcessor extends
		RestResponseProcessor {
	
	/**
	 * Set from the parser's return value, which is null if an AssertionError occurred. The value
	 * is left untouched when parsing throws.
	 */
	private UserVoipInfo mUserInfo = null;
	
	/**
	 * Sends an HTTP GET on the command RestCommandUtil returns for SIP_INFO, with the result name
	 * GetUserVoipInfo.
	 */
	public GetUserVoipInfoRestResponseProcessor(
			ScsResultListener scsResultListener, int scsRequestId) {
		super(scsResultListener, RestCommandUtil.getCommand(RestCommandUtil.RestCommand.SIP_INFO), RestClient.HttpMethod.HTTP_GET, "",
				scsRequestId, "GetUserVoipInfo", null);
	}

	@Override
	public void sendResponse(Context context, ScsResult result) {
		// The extra is set before delegating so it is already on the intent when the base class
		// handles it, even if it is null.
		getIntent().putExtra("user_voip_info", mUserInfo);
		super.sendResponse(context, result);
	}
	
	/**
	 * Succeeds only when the entity exists, reading and parsing raise no Exception, and the parser
	 * returns a non-null object.
	 */
	@Override
	public boolean parseSuccessfulResponse(HttpResponse httpResponse) {
		HttpEntity httpEntity = httpResponse.getEntity();
		if (httpEntity == null) {
			return false;
		}

		try {
			InputStream instream = httpEntity.getContent();
			UserVoipInfoParser userInfoParser = new UserVoipInfoParser();
			mUserInfo = userInfoParser.parse(instream);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return mUserInfo != null;
	}


	/**
	 * Each parse call creates a fresh result object and listener tree, so no state carries between
	 * calls.
	 */
	public class UserVoipInfoParser {
		static final String VOIP_INFO = "sip-info";

		private static final String IDENTITY = "identity";
		private static final String USERNAME = "userName";
		private static final String PASSWORD = "password";
		private static final String SIP_REGISTRAR_FQDN = "sipRegistrarFqdn";
		private static final String DISPLAYNAME = "displayName";
		private static final String TRANSPORT = "transport";
		private static final String OUTBOUNDPROXY = "outboundProxy";
		private static final String PRIVATEADDRESS = "privateAddress";
		private static final String PUBLICADDRESS = "publicAddress";
		/**
		 * Each of these six per-transport names sets exactly one port field.
		 */
		private static final String UDPPRIVATEPORT = "udpPrivatePort";
		private static final String TCPPRIVATEPORT = "tcpPrivatePort";
		private static final String TLSPRIVATEPORT = "tlsPrivatePort";
		private static final String UDPPUBLICPORT = "udpPublicPort";
		private static final String TCPPUBLICPORT = "tcpPublicPort";
		private static final String TLSPUBLICPORT = "tlsPublicPort";
		private static final String SIGNALINGQOS = "signalingQos";
		private static final String PAYLOADTYPE = "payloadType";
		private static final String VOICEQOS = "voiceQos";
		private static final String VIDEOQOS = "videoQos";

		/**
		 * The combined names overlap the per-transport fields: privatePort and publicPort each set
		 * both UDP and TCP, while the two secure variants set only TLS.
		 */
		private static final String PRIVATEPORT = "privatePort";
		private static final String PRIVATESECUREPORT = "privateSecurePort";
		private static final String PUBLICPORT = "publicPort";
		private static final String PUBLICSECUREPORT = "publicSecurePort";

		/**
		 * Every value is passed to its setter as the raw element text. Fields whose elements are
		 * absent keep UserVoipInfo's defaults.
		 */
		public UserVoipInfo parse(InputStream is) throws IOException,
				SAXException {
			final UserVoipInfo userInfo = new UserVoipInfo();

			RootElement root = new RootElement(VOIP_INFO);

			root.getChild(IDENTITY).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							userInfo.setIdentity(body);
						}
					});
			root.getChild(USERNAME).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							userInfo.setUsername(body);
						}
					});
			root.getChild(PASSWORD).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							userInfo.setPassword(body);
						}
					});
			root.getChild(DISPLAYNAME).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							userInfo.setDisplayname(body);
						}
					});
			root.getChild(TRANSPORT).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							userInfo.setTransport(body);
						}
					});
			root.getChild(OUTBOUNDPROXY).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							userInfo.setOutboundProxy(body);
						}
					});
			root.getChild(PRIVATEADDRESS).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							userInfo.setPrivateAddress(body);
						}
					});
			root.getChild(PUBLICADDRESS).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							userInfo.setPublicAddress(body);
						}
					});
			root.getChild(UDPPRIVATEPORT).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							userInfo.setUdpPrivatePort(body);
						}
					});
			root.getChild(TCPPRIVATEPORT).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							userInfo.setTcpPrivatePort(body);
						}
					});
			root.getChild(TLSPRIVATEPORT).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							userInfo.setTlsPrivatePort(body);
						}
					});
			root.getChild(UDPPUBLICPORT).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							userInfo.setUdpPublicPort(body);
						}
					});
			root.getChild(TCPPUBLICPORT).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							userInfo.setTcpPublicPort(body);
						}
					});
			root.getChild(TLSPUBLICPORT).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							userInfo.setTlsPublicPort(body);
						}
					});
			root.getChild(SIGNALINGQOS).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							userInfo.setSignalingQos(body);
						}
					});
			root.getChild(PAYLOADTYPE).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							userInfo.setPayloadType(body);
						}
					});
			root.getChild(VOICEQOS).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							userInfo.setVoiceQos(body);
						}
					});
			root.getChild(VIDEOQOS).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							userInfo.setVideoQos(body);
						}
					});

			// Writes happen as elements close, so document order settles overlaps. With
			// udpPrivatePort 5060 followed by privatePort 5070, both the UDP and TCP private ports
			// end at 5070. In the reverse order, UDP ends at 5060 and TCP at 5070.
			root.getChild(PRIVATEPORT).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							userInfo.setUdpPrivatePort(body);
							userInfo.setTcpPrivatePort(body);
						}
					});
			root.getChild(PRIVATESECUREPORT).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							userInfo.setTlsPrivatePort(body);
						}
					});
			// publicSecurePort and tlsPublicPort write the same field, and the last one to close
			// wins.
			root.getChild(PUBLICSECUREPORT).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							userInfo.setTlsPublicPort(body);
						}
					});
			root.getChild(PUBLICPORT).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							userInfo.setUdpPublicPort(body);
							userInfo.setTcpPublicPort(body);
						}
					});

			// This listener is registered after the port listeners, but registration order has no
			// effect on the result; only the order of elements in the document matters.
			root.getChild(SIP_REGISTRAR_FQDN).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							userInfo.setSipRegistrarFqdn(body);
						}
					});
			
			// AssertionError is an Error that the caller's catch (Exception) would miss, so it is
			// caught here. Returning null turns it into a false result in parseSuccessfulResponse.
			try {
				Xml.parse(is, Xml.Encoding.UTF_8, root.getContentHandler());
			} catch (AssertionError ae) {
				ae.printStackTrace();
				return null;
			}

			return userInfo;
		}
	}
}
