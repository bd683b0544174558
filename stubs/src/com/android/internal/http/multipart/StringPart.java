/*
 * Stand-in for com.android.internal.http.multipart.StringPart, a hidden Android platform class,
 * written from the app's callers: a text field of a multipart/form-data body, sent as US-ASCII.
 */
package com.android.internal.http.multipart;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import java.nio.charset.StandardCharsets;

public class StringPart extends Part {

    private final String name;
    private final String value;

    public StringPart(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    void addTo(MultipartEntityBuilder builder) {
        builder.addTextBody(name, value, ContentType.create("text/plain", StandardCharsets.US_ASCII));
    }
}
