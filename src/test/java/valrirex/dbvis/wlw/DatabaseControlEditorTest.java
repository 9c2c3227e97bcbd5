/*
 * Exercises DatabaseControlEditor end to end against the IDE host classes. Each test opens a
 * control document through DocumentSvc on the event thread, sets the view's selected element and
 * fires the action. It then checks what the action printed on the captured console and what the
 * editor script recorded in the file DBVIS_STUB_RECORD names. The temp .sql path is read from the
 * last "-sqlfile" on the console. Tests rewrite that file whole so the polling FileSystemSvc
 * reports one complete change, which flows back into the method's statement attribute. After each
 * test the opened documents are closed in reverse order and System.out is restored.
 */
package valrirex.dbvis.wlw;

import com.bea.ide.document.DocumentSvc;
import com.bea.ide.document.DocumentView;
import com.bea.ide.document.IDocument;
import com.bea.ide.document.IDocumentView;
import com.bea.ide.lang.control.ControlDocument;
import com.bea.ide.lang.java.element.JavaComment;
import com.bea.ide.lang.java.element.JavaDocAttribute;
import com.bea.ide.lang.java.element.JavaDocTag;
import com.bea.ide.lang.java.element.JavaMethod;
import com.bea.ide.ui.structureview.StructureViewDriver;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static valrirex.dbvis.wlw.example.ControlExample.customerControl;
import static valrirex.dbvis.wlw.example.ControlExample.method;
import static valrirex.dbvis.wlw.example.ControlExample.statement;

/**
 * Runs the action as the example does, through the stand-in IDE host, with the stand-in editor
 * recording its launches in the file that DBVIS_STUB_RECORD names (set in the pom).
 */
public class DatabaseControlEditorTest {

    /**
     * Absolute path of run.sh, used only by the preference test, which runs it through sh.
     */
    private static final String SCRIPT = new File("stubs/weblogic/common/eval/dbvisualizer/run.sh").getAbsolutePath();
    private static final String SAMPLE = "-- enter SQL command, use Save button to save back to database control";
    /**
     * A document that is not a ControlDocument, used to check refusal and to move the active view
     * away from the control.
     */
    private static final IDocument OTHER = () -> URI.create("file:/Other.java");

    /**
     * Holds every byte printed on System.out during a test, including output from the event thread
     * and the watcher's timer thread.
     */
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private final List<IDocument> opened = new ArrayList<>();
    /**
     * JUnit makes a new instance for each test, so tag edits made by one test never reach another.
     */
    private final ControlDocument doc = customerControl("jdbc/CustomerDS");
    private final JavaMethod find = method(doc, "findCustomer");
    private PrintStream systemOut;

    /**
     * The symbolic link's target is resolved from its own folder, target, so ../stubs/weblogic
     * reaches the project's stubs folder.
     */
    @Before
    public void setUp() throws Exception {
        // the home and the temp folder (see the pom) have spaces in their paths
        Path home = Paths.get("target", "weblogic home");
        // The link is made once and kept across runs.
        if (!Files.exists(home)) {
            Files.createSymbolicLink(home, Paths.get("../stubs/weblogic"));
        }
        // Workspace.getHome reads folders from system properties, so this points the home at the
        // linked folder; a test that changes it is reset here by the next test.
        System.setProperty("weblogic.home", home.toAbsolutePath().toString());
        new File(System.getProperty("java.io.tmpdir")).mkdirs();
        systemOut = System.out;
        // Each byte goes both to the buffer and to the real output, so the run stays readable.
        final OutputStream tee = new OutputStream() {
            public synchronized void write(int b) {
                console.write(b);
                systemOut.write(b);
            }
        };
        // Autoflush pushes each println into the buffer at once.
        System.setOut(new PrintStream(tee, true));
    }

    @After
    public void tearDown() throws Exception {
        // A document opened several times is closed once per open; the later closes do nothing,
        // because DocumentSvc.close only switches the active view when the closed document is
        // still active.
        for (int i = opened.size() - 1; i >= 0; --i) {
            close(opened.get(i));
        }
        System.setOut(systemOut);
    }

    /**
     * DocumentSvc keeps unsynchronized maps and the action runs on the event thread, so opening
     * runs there too; the one-slot array carries the view out of the lambda.
     */
    private DocumentView open(IDocument doc) throws Exception {
        DocumentView[] view = new DocumentView[1];
        EventQueue.invokeAndWait(() -> view[0] = DocumentSvc.get().open(doc));
        opened.add(doc);
        return view[0];
    }

    private void close(IDocument doc) throws Exception {
        EventQueue.invokeAndWait(() -> DocumentSvc.get().close(doc));
    }

    /**
     * invokeAndWait returns only after actionPerformed has finished, so its output is on the
     * console before any assertion.
     */
    private void runAction(DocumentView view, Object selected) throws Exception {
        view.setProperty(IDocumentView.PROP_SelectedElement, selected);
        EventQueue.invokeAndWait(() -> new DatabaseControlEditor().actionPerformed(
                new ActionEvent(view, ActionEvent.ACTION_PERFORMED, "edit")));
    }

    private String console() {
        synchronized (console) {
            return new String(console.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** The temp file of the last command launched. */
    private File launched() {
        // The lazy match stops at the first ".sql", so paths with spaces are kept whole. The last
        // match wins, so after several runs this is the newest launch. With no match, path stays
        // null and new File(null) throws NullPointerException.
        Matcher m = Pattern.compile("-sqlfile (.+?\\.sql)").matcher(console());
        String path = null;
        while (m.find()) {
            path = m.group(1);
        }
        return new File(path);
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** Saves whole, so the watcher never reads a half-written file. */
    private static void save(File f, String text) throws Exception {
        // The watcher compares modification time and size; a write to a sibling file followed by
        // an atomic move makes it see one change with the full text.
        Path part = Paths.get(f.getPath() + ".part");
        Files.write(part, text.getBytes(StandardCharsets.UTF_8));
        Files.move(part, f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is checked before any sleep and then every 50 ms; once 10 seconds pass
        // with it still false, the assertion fails.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /** Waits until the stand-in editor has recorded this launch. */
    private static void waitForRecord(String launch) throws Exception {
        // If the variable is unset, new File(null) throws NullPointerException.
        File record = new File(System.getenv("DBVIS_STUB_RECORD"));
        waitFor(() -> record.exists() && read(record).contains(launch));
    }

    /**
     * For temp /t/jcx_findCustomer1.sql and findCustomer this gives "run.sh -sqlfile
     * /t/jcx_findCustomer1.sql -jndi -lookup jdbc/CustomerDS -windowtitle findCustomer" plus a
     * newline.
     */
    private static String launchArgs(File temp, String method) {
        return "run.sh -sqlfile " + temp.getPath() + " -jndi -lookup jdbc/CustomerDS -windowtitle " + method + "\n";
    }

    @Test
    public void opensTheSelectedMethodsSqlInTheEditor() throws Exception {
        runAction(open(doc), find);

        File temp = launched();
        assertTrue(temp.getName().startsWith("jcx_findCustomer"));
        // The control's {id} and {region} markers appear as $$id$$ and $$region$$ in the temp
        // file.
        String sql = "SELECT name FROM customer WHERE id = $$id$$ AND region = $$region$$";
        assertEquals(sql, read(temp));
        // The record holds the argument line, then the file's text, then a "--" line.
        waitForRecord(launchArgs(temp, "findCustomer") + sql + "\n--\n");
    }

    @Test
    public void takesTheMethodOfTheSelectionOrElseTheFirst() throws Exception {
        JavaMethod count = method(doc, "countCustomers");
        // A null selection takes the first method, an attribute resolves to its enclosing method,
        // and a structure-view Node is mapped through the view's driver.
        Object[][] cases = {
                {null, "jcx_findCustomer"},
                {attribute(count), "jcx_countCustomers"},
                {new StructureViewDriver.Node(method(doc, "newCustomer")), "jcx_newCustomer"},
        };
        for (Object[] c : cases) {
            runAction(open(doc), c[0]);
            assertTrue(launched().getName().startsWith((String) c[1]));
            // Closing before reopening makes the next open's view the active one.
            close(doc);
        }
        // a first method without a sql tag is passed over
        ((JavaDocTag) attribute(find).getParent()).setName("common:operation");
        runAction(open(doc), null);
        assertTrue(launched().getName().startsWith("jcx_countCustomers"));
    }

    @Test
    public void refusesWithoutDocumentControlDataSourceOrCommand() throws Exception {
        runAction(open(OTHER), null);
        assertTrue(console().contains("DatabaseControlEditor: !(doc instanceof ControlDocument)"));
        close(OTHER);
        // This view's document was closed above, so DocumentSvc holds no document for its URI.
        runAction(new DocumentView(OTHER), null);
        assertTrue(console().contains("DatabaseControlEditor: null == doc"));

        // With a null data source, the jc:connection tag gets no attribute.
        runAction(open(customerControl(null)), null);
        assertTrue(console().contains("There is no data-source-jndi-name attribute for the jc:connection tag!"));

        System.setProperty("weblogic.home", "no-such-home");
        runAction(open(doc), null);
        assertTrue(console().contains("No ExternalSQLEditor found: no-such-home"));
        assertTrue(console().contains("DatabaseControlEditor: sCmd == null"));
        assertFalse(console().contains("Launched External editor"));
    }

    @Test
    public void usesTheCommandPreferenceWithItsFieldsFilledIn() throws Exception {
        // The action fills the ${...} fields with the selected method, the connection's data
        // source and the temp file's path.
        Preferences node = Preferences.userNodeForPackage(DatabaseControlEditor.class).node("ExternalSQLEditor");
        node.put("command", "sh " + SCRIPT + " --pref ${class.selectedmethod} "
                + "${class.attr.connection.data-source-jndi-name} -sqlfile ${tempfile.path}");
        try {
            runAction(open(doc), method(doc, "countCustomers"));
            File temp = launched();
            waitForRecord("run.sh --pref countCustomers jdbc/CustomerDS -sqlfile " + temp.getPath() + "\n");
        } finally {
            // Removing the node in finally keeps later tests on the default command.
            node.removeNode();
        }
    }

    @Test
    public void startsSampleSqlForAMethodWithoutATag() throws Exception {
        // dropCustomers has no comment at all, while newCustomer's comment holds only a
        // common:operation tag; both must end with one comment whose last tag is jc:sql.
        JavaMethod bare = new JavaMethod();
        bare.setName("dropCustomers");
        doc.getMainClass().addChild(bare);
        DocumentView view = open(doc);

        for (String name : new String[] {"newCustomer", "dropCustomers"}) {
            JavaMethod m = method(doc, name);
            runAction(view, m);
            List comments = m.getChildrenByClass(JavaComment.class);
            assertEquals(1, comments.size());
            List tags = ((JavaComment) comments.get(0)).getChildrenByClass(JavaDocTag.class);
            assertEquals("jc:sql", ((JavaDocTag) tags.get(tags.size() - 1)).getName());
            assertEquals(SAMPLE, statement(m));
            waitForRecord(launchArgs(launched(), name) + SAMPLE + "\n--\n");
        }
    }

    @Test
    public void savesTheExternalEditBackWithMarkersRestored() throws Exception {
        runAction(open(doc), find);
        File temp = launched();

        // unchanged text is not written
        save(temp, read(temp) + "\n");
        waitFor(() -> console().contains("SQL changed: "));
        // Events run in order, so an empty task finishes only after the queued edit.
        EventQueue.invokeAndWait(() -> { }); // the edit has run to its end
        assertFalse(console().contains("New value from external editor"));

        // an opener without a closer stays as it is
        save(temp, "SELECT * FROM customer WHERE a = $$x$$ AND b = $$y");
        waitFor(() -> "SELECT * FROM customer WHERE a = {x} AND b = $$y".equals(statement(find)));
    }

    @Test
    public void statementChangedInTheIdeWinsOverTheExternalEdit() throws Exception {
        runAction(open(doc), find);
        File temp = launched();
        // Setting the value directly stands for an edit made in the IDE while the external edit is
        // open.
        attribute(find).setValue("SELECT id FROM customer WHERE name = {name}");
        save(temp, "SELECT external FROM edit");
        // The action answers the external save by rewriting the temp file with the IDE's text,
        // converted to $$ markers.
        waitFor(() -> "SELECT id FROM customer WHERE name = $$name$$".equals(read(temp)));
        waitForRecord(launchArgs(temp, "findCustomer") + "SELECT id FROM customer WHERE name = $$name$$\n--\n");
        assertEquals("SELECT id FROM customer WHERE name = {name}", statement(find));

        // once the editor has the IDE's text, its next save is written
        save(temp, "SELECT id, name FROM customer WHERE name = $$name$$");
        waitFor(() -> "SELECT id, name FROM customer WHERE name = {name}".equals(statement(find)));
    }

    /**
     * Takes the first attribute of the first tag of the first comment; it throws
     * IndexOutOfBoundsException when any of these lists is empty, as for newCustomer's bare tag.
     */
    private static JavaDocAttribute attribute(JavaMethod m) {
        JavaComment comment = (JavaComment) m.getChildrenByClass(JavaComment.class).get(0);
        JavaDocTag tag = (JavaDocTag) comment.getChildrenByClass(JavaDocTag.class).get(0);
        return (JavaDocAttribute) tag.getChildrenByClass(JavaDocAttribute.class).get(0);
    }

    @Test
    public void runningAgainRefreshesTheOpenEdit() throws Exception {
        DocumentView view = open(doc);
        runAction(view, find);
        File temp = launched();
        attribute(find).setValue("SELECT 1 FROM customer WHERE id = {id} OR {x");
        // Running again on the same method reuses the open temp file instead of creating a new
        // one.
        runAction(view, find);
        assertTrue(console().contains("Refreshed editor on file : " + temp.getPath()));
        assertEquals(temp, launched());
        assertEquals("SELECT 1 FROM customer WHERE id = $$id$$ OR {x", read(temp));
        waitForRecord(launchArgs(temp, "findCustomer") + "SELECT 1 FROM customer WHERE id = $$id$$ OR {x\n--\n");
        Thread.sleep(500); // the refresh's own write relaunches nothing
        // Splitting on the phrase gives one piece more than its occurrences, so one refresh gives
        // two pieces.
        assertEquals(1, console().split("Refreshed editor").length - 1);
    }

    @Test
    public void closingTheControlEndsItsEdit() throws Exception {
        runAction(open(doc), find);
        File temp = launched();

        // The control stays open in DocumentSvc while OTHER is active, and closing OTHER makes the
        // control active again.
        open(OTHER); // still displayed: the edit stays
        close(OTHER);
        assertTrue(temp.exists());
        save(temp, "SELECT 2 FROM customer");
        waitFor(() -> "SELECT 2 FROM customer".equals(statement(find)));

        // Closing the control deletes its temp file and stops watching it.
        close(doc);
        assertFalse(temp.exists());
        DocumentView view = open(doc);
        try {
            save(temp, "SELECT 3 FROM customer");
            // 500 ms spans several 100 ms polls, so an ignored save has had time to be noticed.
            Thread.sleep(500);
            assertEquals("SELECT 2 FROM customer", statement(find));
        } finally {
            temp.delete();
        }
        runAction(view, find);
        // The new run launches a fresh temp file.
        assertNotEquals(temp, launched());
        assertTrue(launched().getName().startsWith("jcx_findCustomer"));
    }
}
