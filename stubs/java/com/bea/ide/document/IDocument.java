// Stand-in for the IDE host (com.bea.ide): a document open in the IDE.
package com.bea.ide.document;

import java.net.URI;

public interface IDocument {
    URI getURI();
}
