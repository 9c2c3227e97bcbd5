// Stand-in for the IDE host (com.bea.ide): an element with a parent.
package com.bea.ide.element;

public interface ITreeElement extends IElement {
    ITreeElement getParent();
}
