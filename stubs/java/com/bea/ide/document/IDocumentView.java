// Stand-in for the IDE host (com.bea.ide): a view showing a document.
package com.bea.ide.document;

public interface IDocumentView {

    String PROP_SelectedElement = "selectedElement";

    Object getProperty(String name);

    Object getDriver(Class driverClass);
}
