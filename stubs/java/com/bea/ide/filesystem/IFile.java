// Stand-in for the IDE host (com.bea.ide): a file of the IDE's file system.
package com.bea.ide.filesystem;

import java.io.File;

public interface IFile {
    File getFile();
}
