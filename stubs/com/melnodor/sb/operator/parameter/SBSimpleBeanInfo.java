package com.melnodor.sb.operator.parameter;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Stand-in for the stream-processing server's base of an operator's property sheet. A property
 * that does not bind to the operator fails the introspection.
 */
public abstract class SBSimpleBeanInfo extends SimpleBeanInfo {
    public abstract SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException;

    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            return getPropertyDescriptorsChecked();
        } catch (IntrospectionException e) {
            throw new IllegalStateException(e);
        }
    }
}
