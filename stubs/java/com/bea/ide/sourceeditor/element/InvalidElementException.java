// Stand-in for the IDE host (com.bea.ide): an edit of an element that cannot be made.
package com.bea.ide.sourceeditor.element;

public class InvalidElementException extends Exception {
    public InvalidElementException(String message) {
        super(message);
    }
}
