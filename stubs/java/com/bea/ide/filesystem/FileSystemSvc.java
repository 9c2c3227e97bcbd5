// Stand-in for the IDE host (com.bea.ide): watches files for their listeners. A daemon timer compares
// each watched file's last-modified time and size with what it saw before, and tells the listener of
// a change, with the file's URI as the event's source.
package com.bea.ide.filesystem;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class FileSystemSvc {

    private static final FileSystemSvc service = new FileSystemSvc();

    private final Map<FileSystemListener, Map<URI, String>> watched = new HashMap<>();

    private FileSystemSvc() {
        new Timer("FileSystemSvc", true).schedule(new TimerTask() {
            public void run() {
                poll();
            }
        }, 100, 100);
    }

    public static FileSystemSvc get() {
        return service;
    }

    public synchronized void addFileSystemListener(FileSystemListener listener, URI uri) {
        watched.computeIfAbsent(listener, l -> new HashMap<>()).put(uri, stamp(uri));
    }

    public synchronized void removeFileSystemListener(FileSystemListener listener) {
        watched.remove(listener);
    }

    private static String stamp(URI uri) {
        File f = new File(uri);
        return f.lastModified() + ":" + f.length();
    }

    private void poll() {
        Map<FileSystemListener, List<URI>> changed = new HashMap<>();
        synchronized (this) {
            for (Map.Entry<FileSystemListener, Map<URI, String>> listener : watched.entrySet()) {
                for (Map.Entry<URI, String> file : listener.getValue().entrySet()) {
                    String now = stamp(file.getKey());
                    if (!now.equals(file.getValue())) {
                        file.setValue(now);
                        changed.computeIfAbsent(listener.getKey(), l -> new ArrayList<>()).add(file.getKey());
                    }
                }
            }
        }
        changed.forEach((listener, uris) -> uris.forEach(uri -> listener.fileSystemChanged(new FileSystemEvent(uri))));
    }
}
