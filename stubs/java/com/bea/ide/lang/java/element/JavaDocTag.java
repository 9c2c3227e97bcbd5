// Stand-in for the IDE host (com.bea.ide): a Java source element.
package com.bea.ide.lang.java.element;

public class JavaDocTag extends JavaElement {
}
