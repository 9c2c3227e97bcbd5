// Stand-in for the IDE host (com.bea.ide): knows the open documents, each displayed in one view.
// open and close are the host's part, used by the example and the tests.
package com.bea.ide.document;

import com.bea.ide.Application;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DocumentSvc {

    private static final DocumentSvc service = new DocumentSvc();

    private final Map<URI, DocumentView> open = new LinkedHashMap<>();

    public static DocumentSvc get() {
        return service;
    }

    public IDocument getDocument(URI uri) {
        DocumentView view = open.get(uri);
        return null == view ? null : view.getDocument();
    }

    public boolean isDisplayed(IDocument document) {
        return document == getDocument(document.getURI());
    }

    /** Opens the document in a new view, which becomes the active one. */
    public DocumentView open(IDocument document) {
        DocumentView view = new DocumentView(document);
        open.put(document.getURI(), view);
        Application.get().setActiveDocumentView(document, view);
        return view;
    }

    /** Closes the document; if it was active, the last opened of the others (or none) becomes active. */
    public void close(IDocument document) {
        open.remove(document.getURI());
        if (Application.getActiveDocument() == document) {
            List<DocumentView> views = new ArrayList<>(open.values());
            DocumentView next = views.isEmpty() ? null : views.get(views.size() - 1);
            Application.get().setActiveDocumentView(null == next ? null : next.getDocument(), next);
        }
    }
}
