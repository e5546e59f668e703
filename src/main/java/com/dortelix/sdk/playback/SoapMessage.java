package com.dortelix.sdk.playback;

/**
 * A SOAP element with named child values: the request (method name and namespace with its
 * arguments) or the response body element. Child values are Strings, nested SoapMessages or null.
 */
public class SoapMessage extends PropertyList {

    final String namespace;
    final String name;

    public SoapMessage(String namespace, String method) {
        this.namespace = namespace;
        this.name = method;
    }

    public void addProperty(String name, Object value) {
        put(name, value);
    }

    public Object getProperty(int index) {
        return ((Property) items.elementAt(index)).getValue();
    }

    /** The value of the first child with this name, or null when there is none. */
    public Object getProperty(String name) {
        for (int i = 0; i < items.size(); i++) {
            Property property = (Property) items.elementAt(i);
            if (name.equals(property.getName())) {
                return property.getValue();
            }
        }
        return null;
    }

    public int getPropertyCount() {
        return items.size();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        text.append(name).append('{');
        for (int i = 0; i < items.size(); i++) {
            Property property = (Property) items.elementAt(i);
            text.append(property.getName()).append('=').append(property.getValue()).append("; ");
        }
        text.append('}');
        return text.toString();
    }
}
