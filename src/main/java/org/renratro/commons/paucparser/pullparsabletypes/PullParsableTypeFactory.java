package org.renratro.commons.paucparser.pullparsabletypes;

/**
 * Creates the elements of a MultiElement; they have no parent.
 */
public interface PullParsableTypeFactory<T extends PullParsableType>
{
    T createInstance(String inElementName);
}
