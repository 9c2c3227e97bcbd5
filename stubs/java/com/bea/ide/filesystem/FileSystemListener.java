// Stand-in for the IDE host (com.bea.ide): is told when a watched file changes.
package com.bea.ide.filesystem;

import java.util.EventListener;

public interface FileSystemListener extends EventListener {
    void fileSystemChanged(FileSystemEvent event);
}
