// Stand-in for the IDE host (com.bea.ide): the view DocumentSvc opens on a document. Its properties
// (such as the selected element) are set by the host; it has a structure view.
package com.bea.ide.document;

import com.bea.ide.ui.structureview.StructureViewDriver;

import java.util.HashMap;
import java.util.Map;

public class DocumentView implements IDocumentView {

    private final IDocument document;
    private final Map<String, Object> properties = new HashMap<>();
    private final StructureViewDriver structureView = new StructureViewDriver();

    public DocumentView(IDocument document) {
        this.document = document;
    }

    public IDocument getDocument() {
        return document;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public Object getDriver(Class driverClass) {
        return driverClass.isInstance(structureView) ? structureView : null;
    }
}
