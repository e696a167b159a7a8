// Stand-in for ksoap2-android's SoapObject (ksoap2-android is not served): a named element with ordered properties
// (request parameters, or the child elements of a reply) and the reply element's attributes.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SoapObject {

    private final String mNamespace;
    private final String mName;
    private final List<String> mPropertyNames = new ArrayList<>();
    private final List<Object> mPropertyValues = new ArrayList<>();
    private final Map<String, String> mAttributes = new LinkedHashMap<>();

    public SoapObject(String namespace, String name) {
        mNamespace = namespace;
        mName = name;
    }

    public String getNamespace() {
        return mNamespace;
    }

    public String getName() {
        return mName;
    }

    public SoapObject addProperty(String name, Object value) {
        mPropertyNames.add(name);
        mPropertyValues.add(value);
        return this;
    }

    public int getPropertyCount() {
        return mPropertyValues.size();
    }

    /** The property at index: a SoapObject, a SoapPrimitive, or (for a request) the value given to addProperty. */
    public Object getProperty(int index) {
        return mPropertyValues.get(index);
    }

    public String getPropertyName(int index) {
        return mPropertyNames.get(index);
    }

    public void addAttribute(String name, String value) {
        mAttributes.put(name, value);
    }

    /** The attribute's value; like ksoap2, a missing attribute is an error. */
    public String getAttributeAsString(String name) {
        if (!mAttributes.containsKey(name)) {
            throw new RuntimeException("illegal property: " + name);
        }
        return mAttributes.get(name);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(mName).append('{');
        for (int i = 0; i < mPropertyValues.size(); i++) {
            sb.append(mPropertyNames.get(i)).append('=').append(mPropertyValues.get(i)).append("; ");
        }
        return sb.append('}').toString();
    }
}
