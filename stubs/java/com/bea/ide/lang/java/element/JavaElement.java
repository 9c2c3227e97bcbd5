// Stand-in for the IDE host (com.bea.ide): the base of the Java source elements, a named node whose
// children know their parent.
package com.bea.ide.lang.java.element;

import com.bea.ide.document.IDocumentElement;
import com.bea.ide.element.ITreeElement;
import com.bea.ide.sourceeditor.element.InvalidElementException;

import java.util.ArrayList;
import java.util.List;

public abstract class JavaElement implements IDocumentElement, ITreeElement {

    private String name;
    private JavaElement parent;
    private final List<JavaElement> children = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ITreeElement getParent() {
        return parent;
    }

    /** The children that are instances of the class, in order. */
    public List getChildrenByClass(Class c) {
        List<JavaElement> found = new ArrayList<>();
        for (JavaElement child : children) {
            if (c.isInstance(child)) {
                found.add(child);
            }
        }
        return found;
    }

    public void addChild(JavaElement child) {
        child.parent = this;
        children.add(child);
    }

    /** Adds the child as an edit of the document's source. */
    public void requestAddChild(JavaElement child) throws InvalidElementException {
        addChild(child);
    }
}
