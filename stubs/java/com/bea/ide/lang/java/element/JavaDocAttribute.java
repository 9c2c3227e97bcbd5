// Stand-in for the IDE host (com.bea.ide): an attribute of a javadoc tag, name="value".
package com.bea.ide.lang.java.element;

import com.bea.ide.sourceeditor.element.InvalidElementException;

public class JavaDocAttribute extends JavaElement {

    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /** Sets the attribute's "value" as an edit of the document's source. */
    public void requestSetProperty(String property, Object value) throws InvalidElementException {
        if (!"value".equals(property)) {
            throw new InvalidElementException("no property " + property + " on an attribute");
        }
        setValue((String) value);
    }
}
