// Stand-in for the IDE host (com.bea.ide): its file service, over the local file system.
package com.bea.ide.filesystem;

import java.io.File;
import java.net.URI;

public class FileSvc {

    private static final FileSvc service = new FileSvc();

    public static FileSvc get() {
        return service;
    }

    public IFile getIFile(URI uri) {
        return () -> new File(uri);
    }

    public boolean deleteFile(URI uri) {
        return new File(uri).delete();
    }
}
