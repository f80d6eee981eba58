/*
 * A server-action request with a nested LogLevel named "logLevel" and a repeatable list of strings
 * named "MessagesToLog", both built with the flag true and this message. The log level is exposed
 * only through its getter and is changed through the returned object. Messages are added by
 * addNewMessagesToLog, where each call returns the element the collection adds so the caller can
 * set its value.
 */
package org.renratro.commons.paucparser.messages;

import java.util.List;

import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.PaucSubCategory;
import org.renratro.commons.paucparser.messages.complextypes.LogLevel;
import org.renratro.commons.paucparser.pullparsabletypes.MultiElement;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

public class LogOnServer extends PaucMessage {

    private LogLevel mLogLevel = new LogLevel("logLevel", true, this);
    /**
     * This element name starts with a capital letter, unlike the other element names here.
     */
    private MultiElement<PullParsableStringType> mMessagesToLogs = new MultiElement<PullParsableStringType>(
            new PullParsableStringType.PullParsableStringTypeFactory(),
            "MessagesToLog",
            true, this);

    public LogOnServer() {
        super();
    }

    public LogOnServer(String verb) {
        super(verb);
    }

    public PaucCategory getCategory() {
        return PaucCategory.Request;
    }

    public PaucSubCategory getSubCategory() {
        return PaucSubCategory.ServerAction;
    }

    public void notifyHandler(PaucMessageHandler handler) {
        handler.handleLogOnServerMessage(this);
    }

    public LogLevel getLogLevel() {
        return mLogLevel;
    }

    public List<PullParsableStringType> getMessagesToLogs() {
        return mMessagesToLogs.getElements();
    }

    public PullParsableStringType addNewMessagesToLog() {
        return mMessagesToLogs.addNewElement();
    }
}
