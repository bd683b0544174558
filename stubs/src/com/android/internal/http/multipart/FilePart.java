/*
 * Stand-in for com.android.internal.http.multipart.FilePart, a hidden Android platform class,
 * written from the app's callers: a file field of a multipart/form-data body, named after the file.
 */
package com.android.internal.http.multipart;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import java.io.File;
import java.io.FileNotFoundException;

public class FilePart extends Part {

    private final String name;
    private final File file;

    /**
     * @throws FileNotFoundException when the file is not there
     */
    public FilePart(String name, File file) throws FileNotFoundException {
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        this.name = name;
        this.file = file;
    }

    @Override
    void addTo(MultipartEntityBuilder builder) {
        builder.addBinaryBody(name, file, ContentType.APPLICATION_OCTET_STREAM, file.getName());
    }
}
