// Stand-in for the IDE host (com.bea.ide): an element of a document's source, as opposed to a view's node.
package com.bea.ide.document;

import com.bea.ide.element.IElement;

public interface IDocumentElement extends IElement {
}
