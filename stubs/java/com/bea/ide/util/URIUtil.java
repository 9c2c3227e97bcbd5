// Stand-in for the IDE host (com.bea.ide): URI helpers.
package com.bea.ide.util;

import java.io.File;
import java.net.URI;

public class URIUtil {
    public static URI fromFile(File file) {
        return file.toURI();
    }
}
