/*
 * A Function that copies the fixed file into the File passed to apply and returns whatever
 * FileIOTools.copyFile returns. The types are raw, so a non-File argument throws
 * ClassCastException.
 */
package com.ixlevia.photostudio.utils;


import java.io.File;
import java.util.function.Function;

public final class FileIOFunction implements Function {
    public final File file;

    public FileIOFunction(File file) {
        this.file = file;
    }

    @Override
    public final Object apply(Object obj) {
        // The stored file is the source path and the argument is the destination path.
        return FileIOTools.copyFile(file.getPath(), ((File) obj).getPath());
    }

    /**
     * andThen and compose delegate to the interface's default implementations.
     */
    public Function andThen(Function function) {
        return Function.super.andThen(function);
    }

    public Function compose(Function function) {
        return Function.super.compose(function);
    }
}
