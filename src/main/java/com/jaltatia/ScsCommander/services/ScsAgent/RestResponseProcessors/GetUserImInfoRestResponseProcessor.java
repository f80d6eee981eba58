/*
 * Parses the im-info XML reply of an HTTP GET into an ScsUserImInfo and attaches it to the
 * outgoing intent under user_im_info. parseSuccessfulResponse builds an ScsUserImInfoParser, whose
 * listeners fill the object from five direct children of the root, and stores the result in
 * mUserInfo. sendResponse then reads mUserInfo, so it depends on the parse having run first.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.RestResponseProcessors;

import android.content.Context;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import com.jaltatia.ScsCommander.services.ScsAgent.RestClient;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsUserImInfo;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.xml.sax.SAXException;

public class GetUserImInfoRestResponseProcessor extends RestResponseProcessor {
	private ScsUserImInfo mUserInfo = null;

	/**
	 * The command string comes from the caller rather than from RestCommandUtil. It is sent as an
	 * HTTP GET with the result name GetUserImInformationResult.
	 */
	public GetUserImInfoRestResponseProcessor(
			ScsResultListener scsResultListener, int scsRequestId,
			String restCommand) {
		super(scsResultListener, restCommand, RestClient.HttpMethod.HTTP_GET, "",
				scsRequestId, "GetUserImInformationResult", null);
	}

	@Override
	public void sendResponse(Context context, ScsResult result) {
		getIntent().putExtra("user_im_info", mUserInfo);
		super.sendResponse(context, result);
	}

	/**
	 * Returns false for a missing entity, for any Exception while reading or parsing, or for a
	 * null parser result. When an exception is thrown, mUserInfo keeps its previous value.
	 */
	@Override
	public boolean parseSuccessfulResponse(HttpResponse httpResponse) {
		HttpEntity httpEntity = httpResponse.getEntity();
		if (httpEntity == null) {
			return false;
		}

		try {
			InputStream instream = httpEntity.getContent();
			ScsUserImInfoParser userInfoParser = new ScsUserImInfoParser();
			mUserInfo = userInfoParser.parse(instream);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return mUserInfo != null;
	}

	public class ScsUserImInfoParser {
		static final String IM_INFO = "im-info";
		private static final String MYBUDDY_ID = "myBuddyId";
		private static final String IM_ID = "imId";
		private static final String IM_PASSWORD = "imPassword";
		private static final String PRIMARY_ONEX_ADDRESS = "primaryOnexAddress";
		private static final String SECONDARY_ONEX_ADDRESS = "secondaryOnexAddress";

		public ScsUserImInfo parse(InputStream is) throws IOException,
				SAXException {
			final ScsUserImInfo userInfo = new ScsUserImInfo();

			RootElement root = new RootElement(IM_INFO);

			// The element names map onto differently named setters: myBuddyId goes to
			// setMyBuddyJid, imId to setJid, and the two OneX addresses to the primary and
			// secondary server address setters.
			root.getChild(MYBUDDY_ID).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							userInfo.setMyBuddyJid(body);
						}
					});

			root.getChild(IM_ID).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							userInfo.setJid(body);

						}
					});

			root.getChild(IM_PASSWORD).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							userInfo.setImPassword(body);

						}
					});

			root.getChild(PRIMARY_ONEX_ADDRESS).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							userInfo.setPrimaryServerAddress(body);

						}
					});

			root.getChild(SECONDARY_ONEX_ADDRESS).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							userInfo.setSecondaryServerAddress(body);

						}
					});

			// The caller's catch (Exception) would not catch an AssertionError, so it is caught
			// here. Returning null makes parseSuccessfulResponse report failure.
			try {
				Xml.parse(is, Xml.Encoding.UTF_8, root.getContentHandler());
			} catch (AssertionError ae) {
				ae.printStackTrace();
				return null;
			}

			// Elements missing from the reply leave their fields as ScsUserImInfo's constructor
			// set them, and a repeated element keeps its last value.
			return userInfo;

		}
	}
}
