// Stand-in for the IDE host (com.bea.ide): tells that a file changed; its source is the file's URI.
package com.bea.ide.filesystem;

import java.net.URI;
import java.util.EventObject;

public class FileSystemEvent extends EventObject {
    public FileSystemEvent(URI changed) {
        super(changed);
    }
}
