package org.renratro.commons.paucparser;

/**
 * PaucCategory type is a enum defining the type of of PAUC messages to be processed.
 * Two types are defined, namely Request and Response type messages.
 */
public enum PaucCategory
{
    /**
     * Every message reports one of these from getCategory, and toXml writes its name as the cat
     * attribute.
     */
    Request, Response;
}
