package valrirex.dbvis.wlw;

import com.bea.ide.Application;
import com.bea.ide.actions.DefaultAction;
import com.bea.ide.core.MessageSvc;
import com.bea.ide.document.DocumentSvc;
import com.bea.ide.document.IDocument;
import com.bea.ide.document.IDocumentElement;
import com.bea.ide.document.IDocumentView;
import com.bea.ide.element.IElement;
import com.bea.ide.element.ITreeElement;
import com.bea.ide.filesystem.FileSvc;
import com.bea.ide.filesystem.FileSystemEvent;
import com.bea.ide.filesystem.FileSystemListener;
import com.bea.ide.filesystem.FileSystemSvc;
import com.bea.ide.lang.control.ControlDocument;
import com.bea.ide.lang.java.element.JavaClass;
import com.bea.ide.lang.java.element.JavaComment;
import com.bea.ide.lang.java.element.JavaDocAttribute;
import com.bea.ide.lang.java.element.JavaDocTag;
import com.bea.ide.lang.java.element.JavaMethod;
import com.bea.ide.sourceeditor.element.InvalidElementException;
import com.bea.ide.ui.structureview.IStructureViewDriver;
import com.bea.ide.util.URIUtil;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.util.HashMap;
import java.util.List;

public class DatabaseControlEditor extends DefaultAction {

 /*
  * Launches external SQL editors for @jc database control methods
  * e.g., DbVisualizer
  * Uses -sqlfile command option to start editing a SQL command
  * on a TEMP file, then monitors file changes after that.  After
  * each file change, triggers an edit of the corresponding
  * @jc:sql tag.  See also refreshTempFile(), which refreshes the
  * external editor when the SQL has been changed in the workshop.
  */
	
    static boolean bWindows = System.getProperty("os.name").startsWith("Win") ;
    private static HashMap _hm ; // for listeners
	
	private static Object getListenerKey(URI docURI, String method) {
		// The key is the document URI and the method name joined by "$". Overloaded methods with
		// the same name therefore share one listener entry.
		return docURI.toString() + "$" + method ;
	}
	
	private static void debug ( String msg ) {
		MessageSvc.get().debugLog("DatabaseControlEditor: " + msg ) ;
	}
	
	private static void error( String msg ) {
        MessageSvc.get().displayError(msg, 0 );
    }	
	
	public void actionPerformed( ActionEvent e ) {
	    
	    IDocument doc = Application.getActiveDocument() ;
	    if (null == doc) {
	        debug("null == doc") ;
			return ;
		}
	    if ( !( doc instanceof ControlDocument )) {
	        debug("!(doc instanceof ControlDocument)") ;
			return ;
	    }

	    String sCmd = getCmdString() ;
		
		if ( null == sCmd ) {
	        debug("sCmd == null") ;
			return ;
		}
		
	    JavaClass jclass = ((ControlDocument) doc).getMainClass() ;
	    if (null == jclass) {
	        debug("null == jclass") ;
	        return ;
	    }

		URI documentURI = null ;
		String methodName = null ;
		String statement = null ;
		String dsName = null ;
		
		// got control doc, now get tag value:
		for ( int iComment=0; iComment < jclass.getChildrenByClass(JavaComment.class).size(); ++iComment) { 
			JavaComment jcomment = (JavaComment) jclass.getChildrenByClass(JavaComment.class).get(iComment) ;
			for ( int iTag=0; iTag < jcomment.getChildrenByClass(JavaDocTag.class).size(); ++iTag) {
				JavaDocTag jtag = (JavaDocTag) jcomment.getChildrenByClass(JavaDocTag.class).get(iTag) ;
				// get ds name on connection tag:
				if ( jtag.getName().equals("jc:connection") ) {
					for ( int iAttr=0; iAttr < jtag.getChildrenByClass(JavaDocAttribute.class).size(); ++iAttr) {
						JavaDocAttribute jattr = (JavaDocAttribute) jtag.getChildrenByClass(JavaDocAttribute.class).get(iAttr) ;
						if ( jattr.getName().equals("data-source-jndi-name") ) {
							dsName = jattr.getValue() ;
						}
					}
				}
			}
		}

		// The data source name comes from the last data-source-jndi-name attribute on any
		// class-level jc:connection tag. Without it nothing is launched.
		if ( null == dsName ) {
	        debug("There is no data-source-jndi-name attribute for the jc:connection tag! Launch of DbVisualizer denied") ;
			return ;	
		}
		
        // get current method - either a real one, or an imaginary one
        // if user is currently editing a selection (via button, or via
        // triggers in the structure view)
        JavaMethod jmethodSelected = null ;
        IElement elemSelected = (IElement) Application.getActiveDocumentView().getProperty( IDocumentView.PROP_SelectedElement ) ;
        IStructureViewDriver driver = (IStructureViewDriver) Application.getActiveDocumentView().getDriver( IStructureViewDriver.class ) ;
        if (
           (!( elemSelected instanceof IDocumentElement )) &&
           ( null != driver )
           ) {
            // A structure-view selection is not a document element, so it is mapped back to its
            // source element first.
            elemSelected = driver.getDocumentElement(elemSelected) ;
         }
        // Walks up from the selection to the enclosing method. A non-tree element ends the search
        // with no selected method.
        while ( (null != elemSelected) && 
                (!( elemSelected instanceof JavaMethod ))
                ) {
            if (! ( elemSelected instanceof ITreeElement )) {
            	elemSelected = null ;
            	break ;
            }
             elemSelected = ((ITreeElement)elemSelected).getParent();
        }
        if ( null != elemSelected ) {
                jmethodSelected = (JavaMethod) elemSelected ;
        }
        
		boolean foundTag = false ;
		for ( int iMethod=0; iMethod < jclass.getChildrenByClass(JavaMethod.class).size(); ++iMethod) {
			
			JavaMethod jmethod = (JavaMethod) jclass.getChildrenByClass(JavaMethod.class).get(iMethod) ;
			
			// if user editing a selected method from IDE, and this one isn't
			// it, then we skip it:
			if (( null != jmethodSelected ) &&
				( !jmethod.equals( jmethodSelected ))
			   ) continue;
			
			// search comments for @jc:sql tag:
			comLoop:
			for ( int iComment=0; iComment < jmethod.getChildrenByClass(JavaComment.class).size(); ++iComment) {
				JavaComment comment = (JavaComment) jmethod.getChildrenByClass(JavaComment.class).get(iComment) ;
				// got current method, now get tag:
				for ( int iTag=0; iTag < comment.getChildrenByClass(JavaDocTag.class).size(); ++iTag) {
					JavaDocTag jtag = (JavaDocTag) comment.getChildrenByClass(JavaDocTag.class).get(iTag) ;
					// got current tag, if it is sql tag then get statement:
					if (
						( jtag.getName().equals("jc:sql")) ||
						( jtag.getName().equals("jws:sql"))
					   ) {
						foundTag = true ;
						for ( int iAttr=0; iAttr < jtag.getChildrenByClass(JavaDocAttribute.class).size(); ++iAttr) {
							JavaDocAttribute jattr = (JavaDocAttribute) jtag.getChildrenByClass(JavaDocAttribute.class).get(iAttr) ;
							if ( jattr.getName().equals("statement") ) {
								statement = jattr.getValue() ;
								break ;
							}
						}
						// Only the first jc:sql or jws:sql tag is used. statement stays null if
						// that tag has no statement attribute.
						break comLoop ;
					}
				}
			}
			
			// if no @jc:sql tag but this method was selected, then create a
			// new @jc:sql tag with a default comment in it so we invoke the 
			// external editor on it:
			if (
				( null == statement ) &&
				( null != jmethodSelected ) &&
				( !foundTag )
			   ) {
				// set a sample SQL statement as follows:
				statement = "-- enter SQL command, use Save button to save back to database control" ;
				
				// add a jc:sql tag with the sample SQL statement to this method
				JavaDocTag jtag = new JavaDocTag() ;
				jtag.setName( "jc:sql" ) ;
				JavaDocAttribute jattr = new JavaDocAttribute() ;
				jattr.setName( "statement" ) ;
				jattr.setValue( statement ) ;
				jtag.addChild( jattr ) ;
				
				// now we need to find the method's comment - add one if we must!
				List lComm = jmethod.getChildrenByClass(JavaComment.class) ;
				JavaComment jc; // existing comment or new one
				try {
					// A method without a comment gets a new comment built with the tag inside and
					// then added as a whole. Otherwise the tag goes into the method's first
					// comment.
					if (lComm.size() == 0) {
						jc = new JavaComment() ;
						jc.addChild( jtag );
						jmethod.requestAddChild( jc );
					} else {
						jc = (JavaComment) lComm.get(0) ;
						jc.requestAddChild( jtag );
					}
				} catch ( InvalidElementException exc ) {
					error("Error setting property: " + exc.getMessage()) ;
				}
				
			}
			
			// a method with no statement to edit is passed over:
			if ( null == statement ) continue ;

			// save info and create the listener:
			documentURI = doc.getURI() ;
			methodName = jmethod.getName() ;
			if ( null == _hm ) {
				_hm = new HashMap() ;
			}

			Object key = getListenerKey(documentURI, methodName) ;
			SQLEditListener activeListener = (SQLEditListener) _hm.get(key) ;
			// An existing listener for this method is reused: its temp file is rewritten and the
			// editor relaunched. If that refresh fails, it is released and a new listener replaces
			// the map entry.
			if ( null != activeListener ) {
				if ( activeListener.refreshTempFile(statement, dsName) ) {
					return ;
				}
				Application.get().removePropertyChangeListener(activeListener);
				FileSystemSvc.get().removeFileSystemListener(activeListener);
				FileSvc.get().deleteFile( activeListener.getUriTemp() );
			}
			SQLEditListener el = new SQLEditListener( documentURI, methodName, statement, dsName, sCmd ) ;
			_hm.put( key, el ) ;
			// Only one method is handled per action. Without a selection this is the first method
			// of the class that has a sql statement.
			break ;
		}
		return ;
	}

	private String getCmdString() {

		String sCmd = null ;

		String nodeName = "ExternalSQLEditor";
		String key = "command" ;

		// The command is read from the ExternalSQLEditor preference node under "command". Any
		// exception leaves null, and the action then does nothing.
		java.util.prefs.Preferences prefs = Application.get().userNodeForPackage(this.getClass());
		java.util.prefs.Preferences node = null;
		try {
			node = prefs.node(nodeName);
			if ( null != node ) {
				sCmd = node.get(key, null);
			}
			if ( null == sCmd ) {// no pref - so build the command:
				sCmd = buildCmdString() ;
			}

		} catch ( Exception e ) {}
		
		return sCmd ;
	}

	// build the command string used to invoke the external editor.
	// Return null if the DbVisualizer script is not found:
	private String buildCmdString() {

		String sBaseInvokeCmd = null ;
		String sEditCmd = null ;
		String sFile = null ;
		
		// now get command:
		if ( null == sBaseInvokeCmd ) { // no IDE setting - look for the script:
            sFile = Application.getWorkspace().getHome("weblogic.home");
            String sep = java.io.File.separator;
            // Edit the following line to change path to the external tool:
            sFile += sep + "common" + sep + "eval" + sep + "dbvisualizer" + sep ;
            if ( bWindows ) {
                sFile += "run.bat" ;
            } else {
                sFile += "run.sh" ;
            }
    		java.io.File f = new java.io.File( sFile );
            // Without the DbVisualizer run script under the weblogic home, no command is built and
            // the action is abandoned.
            if ( !f.exists() ) {
				debug("No ExternalSQLEditor found: " + sFile) ;
				return null ;
            }
			if (bWindows) {
				// double \'s needed on Windows:
				sBaseInvokeCmd = "cmd.exe /c \"" + f.getAbsolutePath().replaceAll("\\\\", "\\\\\\\\") + "\"";
			} else {
				sBaseInvokeCmd = "sh \"" + f.getAbsolutePath() + "\"";
			}
			debug("Found DbVisualizer script at " + sBaseInvokeCmd ) ;

		} else { // IDE setting - use it as the base (already filled w/ param info):
			debug("Found entry for ExternalSQLEditor as IDE tool; using for base command") ;
		}

		// now we have the base invocation command for the external script:
		sEditCmd = sBaseInvokeCmd + " -sqlfile ${tempfile.path} " +
						 "-jndi -lookup ${class.attr.connection.data-source-jndi-name} " +
						 "-windowtitle ${class.selectedmethod} " ;
		
		return sEditCmd ;

	}
	
	/**
	 * Rewrites parameter markers between the stored statement and the temp file. With fReturn
	 * false each "{x}" becomes "$$x$$". With fReturn true each "$$x$$" becomes "{x}". For example,
	 * "a = $$id$$" finds p1=4 and p2=8, giving "a = {id}". An opener without a matching closer
	 * stops the loop, and the rest is copied unchanged.
	 */
	private static String switchParamMarkers( String sCmd, boolean fReturn ) {
		String sLeft  = "$$" ;
		String sRight = "$$" ;
		
		String sLin  ;
		String sRin  ;
		String sLout  ;
		String sRout  ;
		int len = sLeft.length(); // assumes identical left and right
		int pS = 0 ;
		
		if ( fReturn ) {
			sLin = sLeft ;
			sRin = sRight ;
			sLout = "{" ;
			sRout = "}" ;
		} else {
			sLin  = "{" ;
			sRin  = "}" ;
			// The "{" and "}" markers are one character long, so len must drop to 1 here.
			// Otherwise the two-character "$$" length would skip the first character after "{".
			len = 1 ;
			sLout = sLeft;
			sRout = sRight ;
		}

		int p1, p2 ;
		StringBuffer sbOut = new StringBuffer();
		while( ( 0 <=( p1 = sCmd.indexOf( sLin, pS ))) && 
		       ( 0 < ( p2 = sCmd.indexOf( sRin, p1+len ) ) )
		     ) 
		{
			sbOut.append(sCmd.substring(pS, p1)).append( sLout );
			sbOut.append(sCmd.substring(p1+len , p2)).append( sRout );
			pS = p2+len;
		}
		// Copies the text after the last converted marker, or the whole string when no marker pair
		// was found.
		if (pS<sCmd.length()) sbOut.append(sCmd.substring( pS ));
		return sbOut.toString() ;
	}



	/**
	 * Watches the temp file edited in the external editor and writes
	 * saved changes back to the @jc:sql statement. Removes itself and
	 * the temp file once the document is no longer displayed.
	 */
	private static class SQLEditListener 
						 implements FileSystemListener, 
						            Runnable, 
						            PropertyChangeListener {
		
		File fTemp = null ;
		URI uriTemp = null ;
		URI uriDocument = null ;
		String methodName = null ;
		String ds = null ;
		String sSqlOrig = null ;
		String[] sCmd = null ;
		// sCmd, ds and uriTemp are used in refreshTempFile(). 
		
		SQLEditListener( URI uri, String method, String statement, String dsName, String sCmdBase ) {

			uriDocument = uri ;
			methodName = method ;
			sSqlOrig = statement ;
			ds = dsName ;

			debug("SQLEditListener::SQLEditListener, uriDoc = " + FileSvc.get().getIFile( uri ).getFile() ) ;
		
			// Registered so that closing the document removes the listener and deletes the temp
			// file.
			Application.get().addPropertyChangeListener( Application.PROP_ActiveDocumentView, this ) ;
			fTemp = null;
			try {
				// The "jcx_" prefix keeps the prefix at least three characters long, as
				// createTempFile requires, even for very short method names.
				fTemp = File.createTempFile("jcx_" + methodName, ".sql" ) ;
				fTemp.createNewFile();
				// The file is also deleted at JVM exit if propertyChange never removes it.
				fTemp.deleteOnExit();
				
				uriTemp = URIUtil.fromFile(fTemp);
				// prepare file with SQL string, converting params from JWS
				// style to normal { ? } style:
				Writer w = new FileWriter(fTemp);
				String sSql = switchParamMarkers( statement, false ) ;
				w.write( sSql );
				w.close();
				// add a listener to run() when file is saved!
				debug("addFileSystemListener: " + FileSvc.get().getIFile( uri ).getFile() ) ;
				FileSystemSvc.get().addFileSystemListener(this, uriTemp);
		
				// Backslashes are doubled because sPath is used as a replaceAll replacement, where
				// a single backslash is an escape and would be dropped. The doubled form comes out
				// as single backslashes in sCmd.
				String sPath = fTemp.getAbsolutePath().replaceAll("\\\\", "\\\\\\\\") ;				
				
				// set up script with linked entry vars:
				// ${tempfile.path} ${class.attr.connection.data-source-jndi-name}
				// ${class.selectedmethod}
				// The command is split into arguments first, a quoted part being one, so a
				// path with spaces stays one argument.
				java.util.ArrayList lArgs = new java.util.ArrayList() ;
				java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"([^\"]*)\"|\\S+").matcher(sCmdBase) ;
				while ( m.find() ) {
					String sArg = ( null != m.group(1) ) ? m.group(1) : m.group() ;
					sArg = sArg.replaceAll("\\$\\{tempfile.path\\}", sPath);  // sCmdBase now has double backslashes in Windows path
					sArg = sArg.replaceAll("\\$\\{class.attr.connection.data-source-jndi-name\\}", dsName);
					sArg = sArg.replaceAll("\\$\\{class.selectedmethod\\}", methodName );
				
					// fix up double-backslashes later if Windows
					lArgs.add( sArg.replaceAll("\\\\\\\\", "\\\\" ) ) ;
				}
				sCmd = (String[]) lArgs.toArray( new String[0] ) ;
				debug("Launched External editor using command: \n\n" + String.join(" ", sCmd)+"\n" ) ;
				Runtime.getRuntime().exec(sCmd);
			} catch (Exception x) {
				debug("Exception in SQLEditListener::SQLEditListener: " + x.getMessage()) ;
			}
		}

		public URI getUriTemp() {
			return uriTemp;
		}
		
		/**
		 * Refresh temp file contents and relaunch the external editor
		 * if the SQL has been changed within WLW.
		 * 
		 * @param statement
		 * @param dsName
		 * @return true if the temp file was refreshed
		 */
		public boolean refreshTempFile( String statement, String dsName ) {
			// only if same ds name:
			if ( !dsName.equals(ds) ) return false ;
			
			try {
				// prepare file with SQL string, converting params from JWS
				// style to normal { ? } style, and overwrite existing
				// temp file:
				Writer w = new FileWriter(uriTemp.getPath());
				String sSql = switchParamMarkers( statement, false ) ;
				w.write( sSql );
				w.close();
				debug("Refreshed editor on file : " + FileSvc.get().getIFile( uriTemp ).getFile() ) ;
				Runtime.getRuntime().exec(sCmd);
			} catch (Exception x) {
				debug("Exception in SQLEditListener::refreshTempFile: " + x.getMessage()) ;
				return false ;
			}
			sSqlOrig = statement ;
			return true ;
		}
		
		// called when the active document view changes - e.g., user
		// closes doc or selects different one.
		// this fires when this doc is selected as well.
		public void propertyChange(PropertyChangeEvent e) {
			debug("SQLEditListener::propertyChange " + FileSvc.get().getIFile( uriTemp ).getFile() ) ;
			IDocument doc = DocumentSvc.get().getDocument( uriDocument ) ;
			// This fires on every change of the active view. Cleanup happens only once the
			// document is closed or no longer displayed.
			if ((null == doc) || !DocumentSvc.get().isDisplayed( doc ) ) {
				debug("remove listeners " + FileSvc.get().getIFile( uriTemp ).getFile() ) ;
				Application.get().removePropertyChangeListener(this);
				FileSystemSvc.get().removeFileSystemListener(this);
				FileSvc.get().deleteFile( uriTemp );
				// _hm is non-null here, because listeners are only created after actionPerformed
				// has initialised it.
				_hm.remove( getListenerKey(uriDocument, methodName )) ;		
			}
		}
		
		public void fileSystemChanged(FileSystemEvent fse) {
			debug("SQLEditListener::fileSystemChanged: " + FileSvc.get().getIFile( uriTemp ).getFile() ) ;
			// The listener is registered for uriTemp, but events whose source differs are ignored.
			// The document edit is deferred to the AWT event thread.
			if ( !fse.getSource().equals(uriTemp)) return;
			EventQueue.invokeLater(this);
		}

		// this runs when the temp file is modified and saved.  It writes
		// the new SQL back into the statement attribute of the method's
		// @jc:sql tag, unless the value was changed in the workshop
		// meanwhile.
		public void run() {
			debug("SQLEditListener::run, tempfile = " + FileSvc.get().getIFile( uriTemp ).getFile() ) ;
			// get SQL contents
			StringBuffer sql = new StringBuffer();
			BufferedReader r = null;
			try {
				r = new BufferedReader(new FileReader(fTemp));
				String s;
				while(null != (s = r.readLine()))
					sql.append(s).append("\n");
				// readLine drops each line terminator and the loop appends "\n" after every line.
				// Removing the last one means a file containing "a\r\nb" yields "a\nb".
				if (0 < sql.length()) sql.setLength(sql.length()-1);
			}
			catch(IOException x) {
				debug(x.getMessage());
				return;
			}
			finally {
				try { if (null != r) r.close();
				} catch(IOException x) { }
			}

			
			debug( "SQL changed: " + sql.toString() ) ;
			
			IDocument doc = DocumentSvc.get().getDocument( uriDocument ) ;
			if ( null == doc ) return ;

			if ( doc instanceof ControlDocument ) {

				JavaClass jclass = ((ControlDocument) doc).getMainClass() ;
				if (null == jclass) return ;
					
				// got control doc, now get tag value:
				for ( int iMethod=0; iMethod < jclass.getChildrenByClass(JavaMethod.class).size(); ++iMethod) {
					JavaMethod jmethod = (JavaMethod) jclass.getChildrenByClass(JavaMethod.class).get(iMethod) ;
					// Methods are matched by name only, so with overloads the first one whose sql
					// tag has a statement attribute receives the text.
					if ( jmethod.getName().equals( methodName) ) {
		
						// got current method, now get comments:
						for ( int iComment=0; iComment < jmethod.getChildrenByClass(JavaComment.class).size(); ++iComment) {
							JavaComment comment = (JavaComment) jmethod.getChildrenByClass(JavaComment.class).get(iComment) ;
							// got current method, now get tag:
							for ( int iTag=0; iTag < comment.getChildrenByClass(JavaDocTag.class).size(); ++iTag) {
								JavaDocTag jtag = (JavaDocTag) comment.getChildrenByClass(JavaDocTag.class).get(iTag) ;
								// got current tag, if it is sql tag then get statement:
								if (
									( jtag.getName().equals("jc:sql")) ||
									( jtag.getName().equals("jws:sql"))
								   ) {
									// got sql tag, get attr from child:
									for ( int iAttr=0; iAttr < jtag.getChildrenByClass(JavaDocAttribute.class).size(); ++iAttr) {
										JavaDocAttribute jattr = (JavaDocAttribute) jtag.getChildrenByClass(JavaDocAttribute.class).get(iAttr) ;
										if ( jattr.getName().equals("statement") ) {
											
											// get value and compare, especially if changed in workshop
											String sSqlCurrentWS = jattr.getValue() ;


											// check to see if value changed in Workshop, and if so, refresh
											// the temp file and update the orig-contents variable but do not
											// save to attr value. Abort run too.  Then changes made in
											// workshop always win. 
											if ( !sSqlCurrentWS.equals(sSqlOrig) ) {
												debug("Attribute value changed in Workshop; external edit ignored");
												boolean bRefOK = refreshTempFile(sSqlCurrentWS, ds);
												if ( bRefOK ) {
													// sSqlOrig is updated only when the refresh
													// succeeded, so a failed refresh makes the next save
													// take this branch again.
													sSqlOrig = sSqlCurrentWS;
												}
												return;
											}
											String sNewStmt = switchParamMarkers( sql.toString(), true ) ;

											// Saving unchanged text would only add an undoable
											// edit, so it is skipped.
											if ( sSqlCurrentWS.equals( sNewStmt )) {
												return ; // no point in saving if unchanged
											}
											
											debug("New value from external editor : " + jtag.getName() + ":" + jattr.getName() + "=" + sNewStmt ) ;
											try {
												jattr.requestSetProperty("value", sNewStmt );
											} catch ( InvalidElementException exc ) {
												error("Error setting property: " + exc.getMessage()) ;
											}
											// Later saves are compared against the value just
											// written, so this write is not mistaken for a
											// workshop edit.
											sSqlOrig = sNewStmt ;
											return ;
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}
}
