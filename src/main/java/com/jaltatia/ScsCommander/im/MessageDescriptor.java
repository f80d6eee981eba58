/*
 * Contract for a message's type string and whether it needs a descriptor.
 */
package com.jaltatia.ScsCommander.im;

public interface MessageDescriptor {
    public String getType();
    public boolean isDescriptorRequired();
}
