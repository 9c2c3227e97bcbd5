// The start: an example that does the IDE's part, through the stand-in IDE host in stubs/. It opens a
// control document, selects the method named by its first argument (none named: no selection), runs
// the action, waits for a line on standard input while the temp file may be edited and saved, prints
// each method's statement and closes the document.
package valrirex.dbvis.wlw.example;

import com.bea.ide.document.DocumentSvc;
import com.bea.ide.document.DocumentView;
import com.bea.ide.document.IDocumentView;
import com.bea.ide.lang.control.ControlDocument;
import com.bea.ide.lang.java.element.JavaClass;
import com.bea.ide.lang.java.element.JavaComment;
import com.bea.ide.lang.java.element.JavaDocAttribute;
import com.bea.ide.lang.java.element.JavaDocTag;
import com.bea.ide.lang.java.element.JavaMethod;
import valrirex.dbvis.wlw.DatabaseControlEditor;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class ControlExample {

    public static void main(String[] args) throws Exception {
        System.setProperty("weblogic.home", new File("stubs/weblogic").getAbsolutePath());
        ControlDocument doc = customerControl("jdbc/CustomerDS");
        DocumentView view = DocumentSvc.get().open(doc);
        if (args.length > 0) {
            view.setProperty(IDocumentView.PROP_SelectedElement, method(doc, args[0]));
        }
        EventQueue.invokeAndWait(() -> new DatabaseControlEditor().actionPerformed(
                new ActionEvent(view, ActionEvent.ACTION_PERFORMED, "Edit SQL externally")));

        System.out.println("Edit and save the temp file, then press Enter.");
        new BufferedReader(new InputStreamReader(System.in)).readLine();
        Thread.sleep(300); // a save just before Enter reaches the document
        EventQueue.invokeAndWait(() -> {
            for (Object m : doc.getMainClass().getChildrenByClass(JavaMethod.class)) {
                System.out.println(((JavaMethod) m).getName() + ": " + statement((JavaMethod) m));
            }
            DocumentSvc.get().close(doc);
        });
        System.exit(0);
    }

    /** A control with a data source (null: none) and three methods, the last without a sql tag. */
    public static ControlDocument customerControl(String dataSource) {
        JavaClass control = new JavaClass();
        control.setName("CustomerDB");
        control.addChild(comment(tag("jc:connection", "data-source-jndi-name", dataSource)));
        control.addChild(method("findCustomer", comment(tag("jc:sql", "statement",
                "SELECT name FROM customer WHERE id = {id} AND region = {region}"))));
        control.addChild(method("countCustomers", comment(tag("jc:sql", "statement", "SELECT COUNT(*) FROM customer"))));
        control.addChild(method("newCustomer", comment(tag("common:operation", null, null))));
        return new ControlDocument(new File("CustomerDB.jcx").getAbsoluteFile().toURI(), control);
    }

    public static JavaMethod method(ControlDocument doc, String name) {
        for (Object m : doc.getMainClass().getChildrenByClass(JavaMethod.class)) {
            if (((JavaMethod) m).getName().equals(name)) {
                return (JavaMethod) m;
            }
        }
        return null;
    }

    /** The method's sql statement, or null. */
    public static String statement(JavaMethod method) {
        for (Object c : method.getChildrenByClass(JavaComment.class)) {
            for (Object t : ((JavaComment) c).getChildrenByClass(JavaDocTag.class)) {
                for (Object a : ((JavaDocTag) t).getChildrenByClass(JavaDocAttribute.class)) {
                    if (((JavaDocAttribute) a).getName().equals("statement")) {
                        return ((JavaDocAttribute) a).getValue();
                    }
                }
            }
        }
        return null;
    }

    public static JavaMethod method(String name, JavaComment comment) {
        JavaMethod method = new JavaMethod();
        method.setName(name);
        method.addChild(comment);
        return method;
    }

    public static JavaComment comment(JavaDocTag tag) {
        JavaComment comment = new JavaComment();
        comment.addChild(tag);
        return comment;
    }

    /** A tag with one attribute, or none when the value is null. */
    public static JavaDocTag tag(String name, String attribute, String value) {
        JavaDocTag tag = new JavaDocTag();
        tag.setName(name);
        if (null != value) {
            JavaDocAttribute attr = new JavaDocAttribute();
            attr.setName(attribute);
            attr.setValue(value);
            tag.addChild(attr);
        }
        return tag;
    }
}
