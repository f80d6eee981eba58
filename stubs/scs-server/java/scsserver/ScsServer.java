package scsserver;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.renratro.commons.paucparser.messages.complextypes.CallableUserDetails;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the unified-communications server the app logs in to, run by stubs/server.sh on this
 * machine: REST over HTTPS on 9443 and 8443 (RestService) and the PAUC bot mybuddy@localhost on the
 * XMPP server prosody (PaucBot). Both answer from one state, the DOM of stubs/scs-server/data.xml,
 * which the set requests change; REST and the bot take turns on it by locking this object.
 *
 * Arguments: the data file, a PKCS12 key store with the certificate for localhost, and its password.
 */
public class ScsServer {

	/** The XMPP domain of prosody's VirtualHost and the host the bot connects to. */
	static final String DOMAIN = "localhost";

	private final SimpleDateFormat mDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss Z");

	final Element mRoot;

	private int mNextId = 1;

	ScsServer(File inData) throws Exception {
		mRoot = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inData).getDocumentElement();
		// ages become times, so that what is added later sorts among them
		NodeList all = mRoot.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			Element e = (Element) all.item(i);
			if (e.hasAttribute("minutesAgo")) {
				e.setAttribute("time", Long.toString(System.currentTimeMillis() - Long.parseLong(e.getAttribute("minutesAgo")) * 60000));
			}
		}
	}

	public static void main(String[] inArgs) throws Exception {
		ScsServer server = new ScsServer(new File(inArgs[0]));
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(inArgs[1])) {
			keyStore.load(in, inArgs[2].toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, inArgs[2].toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);
		new RestService(server).start(ssl, 9443, 8443);
		new PaucBot(server).start();
		System.out.println("scs-server: REST on 9443 and 8443, bot " + server.mRoot.getAttribute("bot") + "@" + DOMAIN + " available");
	}

	/** Attribute value, or null when absent or empty. */
	static String attr(Element inElement, String inName) {
		String value = inElement.getAttribute(inName);
		return value.isEmpty() ? null : value;
	}

	static List<Element> children(Element inParent, String inTag) {
		List<Element> result = new ArrayList<Element>();
		for (Node n = inParent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && n.getNodeName().equals(inTag)) {
				result.add((Element) n);
			}
		}
		return result;
	}

	static Element child(Element inParent, String inTag, String inAttr, String inValue) {
		for (Element e : children(inParent, inTag)) {
			if (e.getAttribute(inAttr).equals(inValue)) {
				return e;
			}
		}
		return null;
	}

	Element add(Element inParent, String inTag, String... inAttrs) {
		Element e = mRoot.getOwnerDocument().createElement(inTag);
		for (int i = 0; i < inAttrs.length; i += 2) {
			e.setAttribute(inAttrs[i], inAttrs[i + 1]);
		}
		e.setAttribute("time", Long.toString(System.currentTimeMillis()));
		inParent.appendChild(e);
		return e;
	}

	String newId(String inPrefix) {
		return inPrefix + "-" + mNextId++;
	}

	Element user(String inId) {
		return child(mRoot, "user", "id", inId);
	}

	/** The user a bare or full JID, a user id or an extension names. */
	Element userOf(String inParty) {
		String id = inParty.replaceAll("[@/].*", "");
		Element user = user(id);
		return user != null ? user : child(mRoot, "user", "extension", inParty);
	}

	String jid(Element inUser) {
		return inUser.getAttribute("id") + "@" + DOMAIN;
	}

	Element record(Element inUser) {
		return child(mRoot, "record", "id", inUser.getAttribute("record"));
	}

	String fullName(Element inUser) {
		return record(inUser).getAttribute("fullName");
	}

	String date(Element inElement) {
		return date(Long.parseLong(inElement.getAttribute("time")));
	}

	String date(long inTime) {
		return mDateFormat.format(new Date(inTime));
	}

	/**
	 * The parties a name or number stands for: a user by id or extension, else the directory entries
	 * whose name holds it (case aside) or whose work phone it is, else a number no one has, as it is.
	 */
	List<String> find(String inPattern) {
		List<String> parties = new ArrayList<String>();
		Element user = userOf(inPattern);
		if (user != null) {
			parties.add(user.getAttribute("id"));
			return parties;
		}
		String pattern = inPattern.toLowerCase();
		for (Element record : children(mRoot, "record")) {
			if (record.getAttribute("fullName").toLowerCase().contains(pattern) || record.getAttribute("workPhone").equals(inPattern)) {
				Element local = userOf(record.getAttribute("xmppIds"));
				parties.add(local != null ? local.getAttribute("id") : record.getAttribute("workPhone"));
			}
		}
		if (parties.isEmpty() && inPattern.matches("[0-9+*#]+")) {
			parties.add(inPattern);
		}
		return parties;
	}

	/** Fills in a party: a user id, or a number that may be in the directory. */
	void details(CallableUserDetails inDetails, String inParty) {
		Element user = user(inParty);
		if (user != null) {
			inDetails.setName(fullName(user));
			inDetails.setExtension(user.getAttribute("extension"));
			inDetails.setSipId(user.getAttribute("extension") + "@" + mRoot.getAttribute("sipDomain"));
			inDetails.setImId(jid(user));
			inDetails.setIsLocal(true);
			return;
		}
		inDetails.setExtension(inParty);
		inDetails.setIsLocal(false);
		for (Element record : children(mRoot, "record")) {
			for (String phone : new String[] { "workPhone", "homePhone", "mobilePhone" }) {
				if (record.getAttribute(phone).equals(inParty)) {
					inDetails.setName(record.getAttribute("fullName"));
				}
			}
		}
	}

	String displayName(String inParty) {
		CallableUserDetails details = new CallableUserDetails("d", false, null);
		details(details, inParty);
		return details.getName() != null ? details.getName() : inParty;
	}
}
