// Stand-in for the IDE host (com.bea.ide): the structure view of a document view. Its nodes stand for
// document elements and are not document elements themselves; null maps to null.
package com.bea.ide.ui.structureview;

import com.bea.ide.document.IDocumentElement;
import com.bea.ide.element.IElement;

public class StructureViewDriver implements IStructureViewDriver {

    public static class Node implements IElement {
        private final IDocumentElement element;

        public Node(IDocumentElement element) {
            this.element = element;
        }
    }

    public IDocumentElement getDocumentElement(IElement node) {
        return node instanceof Node ? ((Node) node).element : null;
    }
}
