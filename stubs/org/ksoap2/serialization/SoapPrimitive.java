// Stand-in for ksoap2-android's SoapPrimitive (ksoap2-android is not served): a reply element that holds only text.
package org.ksoap2.serialization;

public class SoapPrimitive {

    private final String mNamespace;
    private final String mName;
    private final String mValue;

    public SoapPrimitive(String namespace, String name, String value) {
        mNamespace = namespace;
        mName = name;
        mValue = value;
    }

    public String getNamespace() {
        return mNamespace;
    }

    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        return mValue;
    }
}
