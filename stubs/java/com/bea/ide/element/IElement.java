// Stand-in for the IDE host (com.bea.ide): anything the IDE shows as an element.
package com.bea.ide.element;

public interface IElement {
}
