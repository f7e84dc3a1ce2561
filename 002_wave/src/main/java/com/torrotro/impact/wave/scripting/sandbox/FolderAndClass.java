/*
 * Value key for a sandbox file, made of its absolute parent folder, the class name from
 * Sandbox.getClassName, and whether the file name ends in .request.json or .contents.json. equals
 * and hashCode cover all four fields. As a result, request files, contents files and other files
 * of one class in one folder are distinct keys.
 */
package com.torrotro.impact.wave.scripting.sandbox;

import com.torrotro.impact.wave.scripting.Sandbox;

import java.nio.file.Path;
import java.util.Objects;

public class FolderAndClass {
    String folder;
    String className;
    boolean isRequest;
    boolean isResponse;

    public FolderAndClass(Path path) {
        // Relative and absolute spellings of the same folder produce the same string.
        this.folder = path.getParent().toAbsolutePath().toString();
        String fileName = path.getFileName().toString();
        this.className = Sandbox.getClassName(fileName);
        // Both flags are false for a name like Foo.json, and they can never both be true because
        // the two endings differ.
        this.isRequest = fileName.endsWith(".request.json");
        this.isResponse = fileName.endsWith(".contents.json");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FolderAndClass that = (FolderAndClass) o;
        return isRequest == that.isRequest && isResponse == that.isResponse && Objects.equals(folder, that.folder) && Objects.equals(className, that.className);
    }

    @Override
    public int hashCode() {
        return Objects.hash(folder, className, isRequest, isResponse);
    }

    public String getFolder() {
        return folder;
    }

    public String getClassName() {
        return className;
    }

    public boolean isRequest() {
        return isRequest;
    }

    public boolean isResponse() {
        return isResponse;
    }
}
