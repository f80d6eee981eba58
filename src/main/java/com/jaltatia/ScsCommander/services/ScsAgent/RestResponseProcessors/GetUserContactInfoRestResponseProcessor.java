/*
 * Handles the reply to an HTTP GET of the contact-information command by parsing its XML body into
 * an ScsUserContactInfo and handing that object on as an intent extra. parseSuccessfulResponse
 * creates a fresh ScsUserContactInfoParser. That parser wires one android.sax end-text listener
 * per known element and then streams the body, filling the result object as each element closes.
 * The parsed object is kept in mUserInfo, the only state the two overrides share. sendResponse
 * therefore depends on parseSuccessfulResponse having run first, and it attaches whatever that
 * left behind, null included.
 */
package com.jaltatia.ScsCommander.services.ScsAgent.RestResponseProcessors;

import android.content.Context;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import com.jaltatia.ScsCommander.services.ScsAgent.RestClient;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsUserContactInfo;
import com.jaltatia.ScsCommander.utils.RestCommandUtil;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.xml.sax.SAXException;

public class GetUserContactInfoRestResponseProcessor extends
		RestResponseProcessor {
	
	/**
	 * Holds the parser's return value, which is null when Xml.parse hit an AssertionError. When
	 * the parser throws an exception instead, no assignment happens and the earlier value (null at
	 * construction) stays.
	 */
	private ScsUserContactInfo mUserInfo = null;
	
	/**
	 * Fixes the request as an HTTP GET on the command RestCommandUtil returns for CONTACT_INFO. It
	 * passes the request id and the result name GetUserContactInformationResult to the base class,
	 * with an empty string and null for the remaining arguments.
	 */
	public GetUserContactInfoRestResponseProcessor(
			ScsResultListener scsResultListener, int scsRequestId) {
		super(scsResultListener, RestCommandUtil.getCommand(RestCommandUtil.RestCommand.CONTACT_INFO), RestClient.HttpMethod.HTTP_GET, "",
				scsRequestId, "GetUserContactInformationResult", null);
	}
	
	/**
	 * Puts the extra on the intent before delegating, so it is already present when
	 * super.sendResponse runs; a null mUserInfo is attached as is.
	 */
	@Override
	public void sendResponse(Context context, ScsResult result) {
		getIntent().putExtra("user_contact_info", mUserInfo);
	    super.sendResponse(context, result);
	}	
	
	/**
	 * Returns true only when the body exists, parses without an exception and yields a non-null
	 * object. Every failure path returns false rather than throwing.
	 */
	@Override
	public boolean parseSuccessfulResponse(HttpResponse httpResponse) {
		HttpEntity httpEntity = httpResponse.getEntity();
		if (httpEntity == null) {
			return false;
		}
		
		try {
			InputStream instream = httpEntity.getContent();
			ScsUserContactInfoParser userInfoParser = new ScsUserContactInfoParser();
			mUserInfo = userInfoParser.parse(instream);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}		
		
		// A null here comes from the parser swallowing an AssertionError, so that case also
		// reports failure.
		return mUserInfo != null;
	}

	private enum AddressType {
		HOME, OFFICE
	};

	/**
	 * Each parse call builds its own element tree, listeners and result object, so a parser
	 * instance carries no state from one call to the next.
	 */
	public class ScsUserContactInfoParser {
		/**
		 * The root element must carry this name. The other constants name direct children of the
		 * root, except the five address parts, which are children of homeAddress or officeAddress.
		 */
		static final String CONTACT_INFO = "contact-information";
		private static final String HOME_ADDRESS = "homeAddress";
		private static final String OFFICE_ADDRESS = "officeAddress";
		private static final String STREET = "street";
		private static final String CITY = "city";
		private static final String STATE = "state";
		private static final String COUNTRY = "country";
		private static final String ZIP = "zip";
		private static final String JOB_TITLE = "jobTitle";
		private static final String JOB_DEPARTMENT = "jobDept";
		private static final String COMPANY_NAME = "companyName";
		private static final String ASSISTANT_NAME = "assistantName";
		private static final String LOCATION = "location";
		private static final String CELLPHONE_NUMBER = "cellPhoneNumber";
		private static final String HOMEPHONE_NUMBER = "homePhoneNumber";
		private static final String ASSISTANT_NUMBER = "assistantPhoneNumber";
		private static final String FAX_NUMBER = "faxNumber";
		private static final String IM_ID = "imId";
		private static final String IM_PASSWORD = "imPassword";
		private static final String ALTERNATE_IM_ID = "alternateImId";
		private static final String EMAIL_ADDRESS = "emailAddress";
		private static final String ALTERNATE_EMAIL_ADDRESS = "alternateEmailAddress";
		private static final String USE_BRANCH_ADDRESS = "useBranchAddress";
		private static final String AVATAR = "avatar";
		private static final String FIRST_NAME = "firstName";
		private static final String LAST_NAME = "lastName";

		/**
		 * Nothing is read until Xml.parse at the end. Until then the code only registers
		 * listeners, and each listener writes into userInfo when its element closes. Elements that
		 * never appear leave their field as ScsUserContactInfo's constructor set it.
		 */
		public ScsUserContactInfo parse(InputStream is)
				throws IOException, SAXException {
			final ScsUserContactInfo userInfo = new ScsUserContactInfo();

			RootElement root = new RootElement(CONTACT_INFO);

			// Looking the parts up under homeAddr and officeAddr keeps the two blocks apart. A
			// street element inside homeAddress reaches only the home listener, even though both
			// blocks use the same STREET name.
			Element homeAddr = root.getChild(HOME_ADDRESS);
			Element officeAddr = root.getChild(OFFICE_ADDRESS);

			// getHomeAddress is called inside end(), at event time, so the text goes into whatever
			// address object userInfo holds when the element closes.
			homeAddr.getChild(STREET).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							userInfo.getHomeAddress().setStreet(body);
						}
					});

			homeAddr.getChild(CITY).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							userInfo.getHomeAddress().setCity(body);
						}
					});

			homeAddr.getChild(STATE).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							userInfo.getHomeAddress().setState(body);
						}
					});

			homeAddr.getChild(COUNTRY).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							userInfo.getHomeAddress().setCountry(body);
						}
					});

			homeAddr.getChild(ZIP).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							userInfo.getHomeAddress().setZip(body);
						}
					});

			officeAddr.getChild(STREET).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							userInfo.getOfficeAddress().setStreet(body);
						}
					});

			officeAddr.getChild(CITY).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							userInfo.getOfficeAddress().setCity(body);
						}
					});

			officeAddr.getChild(STATE).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							userInfo.getOfficeAddress().setState(body);
						}
					});

			officeAddr.getChild(COUNTRY).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							userInfo.getOfficeAddress().setCountry(body);
						}
					});

			officeAddr.getChild(ZIP).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							userInfo.getOfficeAddress().setZip(body);
						}
					});

			// These fields must sit directly under the root. A jobTitle nested inside homeAddress,
			// for example, matches no listener and is ignored.
			root.getChild(JOB_TITLE).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							userInfo.setJobTitle(body);
						}
					});

			root.getChild(JOB_DEPARTMENT).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							userInfo.setJobDepartment(body);
						}
					});

			root.getChild(COMPANY_NAME).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							userInfo.setCompanyName(body);
						}
					});

			root.getChild(ASSISTANT_NAME).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							userInfo.setAssistantName(body);
						}
					});

			root.getChild(LOCATION).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							userInfo.setLocation(body);
						}
					});

			root.getChild(CELLPHONE_NUMBER).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							userInfo.setCellPhoneNumber(body);
						}
					});

			root.getChild(HOMEPHONE_NUMBER).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							userInfo.setHomePhoneNumber(body);
						}
					});

			root.getChild(ASSISTANT_NUMBER).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							userInfo.setAssistantPhoneNumber(body);
						}
					});

			root.getChild(FAX_NUMBER).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							userInfo.setFaxNumber(body);
						}
					});

			root.getChild(IM_ID).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							userInfo.setImId(body);
						}
					});

			root.getChild(IM_PASSWORD).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							userInfo.setImPassword(body);
						}
					});

			root.getChild(ALTERNATE_IM_ID).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							userInfo.setAlternateImId(body);
						}
					});

			root.getChild(EMAIL_ADDRESS).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							userInfo.setEmailAddress(body);
						}
					});

			root.getChild(ALTERNATE_EMAIL_ADDRESS).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							userInfo.setAlternateEmailAddress(body);
						}
					});

			// The text is handed to the setter as raw text, with no conversion to a boolean in
			// this code.
			root.getChild(USE_BRANCH_ADDRESS).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							userInfo.setUseBranchAddress(body);
						}
					});

			root.getChild(AVATAR).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							userInfo.setAvatar(body);
						}
					});

			root.getChild(FIRST_NAME).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							userInfo.setFirstName(body);
						}
					});

			root.getChild(LAST_NAME).setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							userInfo.setLastName(body);
						}
					});

			// AssertionError is an Error, not an Exception, so the caller's catch block would miss
			// it; it is caught here and null is returned. IOException and SAXException still
			// propagate to parseSuccessfulResponse.
			try {
				Xml.parse(is, Xml.Encoding.UTF_8, root.getContentHandler());
			} catch (AssertionError ae) {
				ae.printStackTrace();
				return null;
			}

			// A repeated tag overwrites the earlier value: two jobTitle elements leave the second
			// title in userInfo.
			return userInfo;

		}
	}
}
