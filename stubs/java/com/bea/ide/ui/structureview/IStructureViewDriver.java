// Stand-in for the IDE host (com.bea.ide): maps a structure view's node back to its document element.
package com.bea.ide.ui.structureview;

import com.bea.ide.document.IDocumentElement;
import com.bea.ide.element.IElement;

public interface IStructureViewDriver {
    IDocumentElement getDocumentElement(IElement node);
}
