// Stand-in for the IDE host (com.bea.ide), which no registry serves: only the members the action calls,
// plus setActiveDocumentView, through which the stand-in DocumentSvc shows and closes documents.
package com.bea.ide;

import com.bea.ide.document.IDocument;
import com.bea.ide.document.IDocumentView;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.beans.PropertyChangeSupport;
import java.util.prefs.Preferences;

public class Application {

    public static final String PROP_ActiveDocumentView = "activeDocumentView";

    private static final Application application = new Application();
    private static final Workspace workspace = new Workspace();

    private final PropertyChangeSupport listeners = new PropertyChangeSupport(this);
    private IDocument activeDocument;
    private IDocumentView activeDocumentView;

    public static Application get() {
        return application;
    }

    public static IDocument getActiveDocument() {
        return application.activeDocument;
    }

    public static IDocumentView getActiveDocumentView() {
        return application.activeDocumentView;
    }

    public static Workspace getWorkspace() {
        return workspace;
    }

    public Preferences userNodeForPackage(Class c) {
        return Preferences.userNodeForPackage(c);
    }

    public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
        listeners.addPropertyChangeListener(property, listener);
    }

    /** Removes the listener whether it was added for all properties or under a property name. */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        listeners.removePropertyChangeListener(listener);
        for (PropertyChangeListener l : listeners.getPropertyChangeListeners()) {
            if (l instanceof PropertyChangeListenerProxy && ((PropertyChangeListenerProxy) l).getListener() == listener) {
                listeners.removePropertyChangeListener(((PropertyChangeListenerProxy) l).getPropertyName(), listener);
            }
        }
    }

    /** Makes the view (null: none) of the document the active one and tells the listeners. */
    public void setActiveDocumentView(IDocument document, IDocumentView view) {
        IDocumentView old = activeDocumentView;
        activeDocument = document;
        activeDocumentView = view;
        listeners.firePropertyChange(PROP_ActiveDocumentView, old, view);
    }

    /** The workspace's settings: a home folder is read from the system property of its name. */
    public static class Workspace {
        public String getHome(String name) {
            return System.getProperty(name);
        }
    }
}
