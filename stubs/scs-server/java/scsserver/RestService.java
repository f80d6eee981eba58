package scsserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLContext;

import org.renratro.commons.paucparser.messages.PasswordComplexityRulesResponse;
import org.renratro.commons.paucparser.messages.complextypes.ChangePasswordResult.ChangePasswordResultEnum;
import org.w3c.dom.Element;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the REST service of the unified-communications server (part of stubs/scs-server): with
 * Basic auth against the users' passwords, GET …/my/im-info, …/my/sip-info and
 * …/my/contact-information (under /inkaba/user/ or /sipxconfig/rest/), POST …/changePassword?newPassword=,
 * and the voicemail audio at the links PaucBot hands out. While a user's password is the one an administrator reset
 * it to (resetPassword), im-info answers 454 (the password was reset).
 */
class RestService {

	private final ScsServer mServer;

	RestService(ScsServer inServer) {
		mServer = inServer;
	}

	void start(SSLContext inSsl, int... inPorts) throws IOException {
		BasicAuthenticator auth = new BasicAuthenticator("scs") {
			@Override
			public boolean checkCredentials(String inUser, String inPassword) {
				synchronized (mServer) {
					Element user = mServer.user(inUser);
					return user != null && user.getAttribute("password").equals(inPassword);
				}
			}
		};
		for (int port : inPorts) {
			HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(inSsl));
			https.createContext("/", this::handle).setAuthenticator(auth);
			https.start();
		}
	}

	private void handle(HttpExchange inExchange) throws IOException {
		String path = inExchange.getRequestURI().getPath();
		int status = 200;
		String type = "text/xml";
		byte[] body;
		Element voicemail;
		synchronized (mServer) {
			Element user = mServer.user(inExchange.getPrincipal().getUsername());
			if (path.endsWith("/my/im-info") && user.getAttribute("password").equals(user.getAttribute("resetPassword"))) {
				// the password an administrator reset the account to: it is to be changed before the account is used
				status = 454;
				body = new byte[0];
			} else if (path.endsWith("/my/im-info")) {
				body = xml("im-info", "imId", mServer.jid(user), "imPassword", user.getAttribute("imPassword"),
						"myBuddyId", mServer.mRoot.getAttribute("bot") + "@" + ScsServer.DOMAIN);
			} else if (path.endsWith("/my/sip-info")) {
				String sipDomain = mServer.mRoot.getAttribute("sipDomain");
				body = xml("sip-info", "identity", user.getAttribute("extension") + "@" + sipDomain,
						"userName", user.getAttribute("extension"), "password", user.getAttribute("imPassword"),
						"sipRegistrarFqdn", sipDomain, "displayName", mServer.fullName(user), "transport", "UDP",
						"outboundProxy", sipDomain, "udpPrivatePort", "5060", "tcpPrivatePort", "5060", "tlsPrivatePort", "5061");
			} else if (path.endsWith("/my/contact-information")) {
				Element record = mServer.record(user);
				String[] names = mServer.fullName(user).split(" ", 2);
				body = xml("contact-information", "firstName", names[0], "lastName", names.length > 1 ? names[1] : "",
						"jobTitle", user.getAttribute("jobTitle"), "companyName", user.getAttribute("companyName"),
						"cellPhoneNumber", record.getAttribute("mobilePhone"), "homePhoneNumber", record.getAttribute("homePhone"),
						"imId", mServer.jid(user), "emailAddress", record.getAttribute("workEmail"),
						"officeAddress", "<city>" + user.getAttribute("city") + "</city><country>" + user.getAttribute("country") + "</country>");
			} else if (path.endsWith("/changePassword") && "POST".equals(inExchange.getRequestMethod())) {
				String query = inExchange.getRequestURI().getRawQuery();
				String newPassword = URLDecoder.decode(query == null ? "" : query.replaceFirst("^newPassword=", ""), "UTF-8");
				ChangePasswordResultEnum result = PaucBot.changePassword(mServer, user, user.getAttribute("password"), newPassword);
				switch (result) {
				case success: status = 200; break;
				case trivial: status = 450; break;
				case isOldPassword: status = 451; break;
				case tooShort: status = 452; break;
				default: status = 453; break;
				}
				body = new byte[0];
				if (status != 200) {
					// the rules the new password broke
					PasswordComplexityRulesResponse rules = new PasswordComplexityRulesResponse("0");
					PaucBot.rules(mServer, rules);
					body = rules.toXml().getBytes(StandardCharsets.UTF_8);
				}
			} else if (path.matches(".*/my/voicemail/[^/]+\\.wav") && (voicemail = ScsServer.child(user, "voicemail", "id", path.replaceAll(".*/|\\.wav$", ""))) != null) {
				type = "audio/wav";
				body = wav(Integer.parseInt(voicemail.getAttribute("duration")));
			} else {
				status = 404;
				body = new byte[0];
			}
		}
		inExchange.getResponseHeaders().set("Content-Type", type);
		inExchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = inExchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** An element holding the given children; a value starting with '<' is taken as markup. */
	private static byte[] xml(String inRoot, String... inChildren) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + inRoot + ">");
		for (int i = 0; i < inChildren.length; i += 2) {
			String value = inChildren[i + 1];
			if (!value.startsWith("<")) {
				value = value.replace("&", "&amp;").replace("<", "&lt;");
			}
			xml.append('<').append(inChildren[i]).append('>').append(value).append("</").append(inChildren[i]).append('>');
		}
		return xml.append("</").append(inRoot).append('>').toString().getBytes(StandardCharsets.UTF_8);
	}

	/** A message of the given length: a quiet 440 Hz tone, 8 kHz 8-bit mono PCM. */
	private static byte[] wav(int inSeconds) throws IOException {
		int samples = 8000 * inSeconds;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("RIFF".getBytes(StandardCharsets.US_ASCII));
		le(out, 36 + samples, 4);
		out.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		le(out, 16, 4);
		le(out, 1, 2);
		le(out, 1, 2);
		le(out, 8000, 4);
		le(out, 8000, 4);
		le(out, 1, 2);
		le(out, 8, 2);
		out.write("data".getBytes(StandardCharsets.US_ASCII));
		le(out, samples, 4);
		for (int i = 0; i < samples; i++) {
			out.write(128 + (int) (40 * Math.sin(2 * Math.PI * 440 * i / 8000)));
		}
		return out.toByteArray();
	}

	private static void le(ByteArrayOutputStream inOut, int inValue, int inBytes) {
		for (int i = 0; i < inBytes; i++) {
			inOut.write(inValue >> (8 * i));
		}
	}
}
