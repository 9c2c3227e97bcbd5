// Stand-in for the IDE host (com.bea.ide): a control (.jcx) document, whose source is its main class.
package com.bea.ide.lang.control;

import com.bea.ide.document.IDocument;
import com.bea.ide.lang.java.element.JavaClass;

import java.net.URI;

public class ControlDocument implements IDocument {

    private final URI uri;
    private final JavaClass mainClass;

    public ControlDocument(URI uri, JavaClass mainClass) {
        this.uri = uri;
        this.mainClass = mainClass;
    }

    public URI getURI() {
        return uri;
    }

    public JavaClass getMainClass() {
        return mainClass;
    }
}
