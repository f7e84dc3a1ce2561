/*
 * Splits a file path into its FolderAndClass key and whatever text follows the class name.
 */
package com.torrotro.impact.wave.scripting.sandbox;

import java.nio.file.Path;

public class Coords {
    FolderAndClass folderAndClass;
    String suffix;
    Path path;

    public Coords(Path path) {
        this.path = path;
        this.folderAndClass = new FolderAndClass(path);
        // This requires the class name to be a prefix of the file name. For /d/Foo-001.json with
        // class Foo, the suffix is -001.json.
        this.suffix = path.toAbsolutePath().toString().substring(folderAndClass.folder.length() + 1 + folderAndClass.className.length());
    }

    public FolderAndClass getFolderAndClass() {
        return folderAndClass;
    }

    public String getSuffix() {
        return suffix;
    }

    public Path getPath() {
        return path;
    }
}
