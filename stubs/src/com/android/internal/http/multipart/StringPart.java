/*
 * Stand-in for com.android.internal.http.multipart.StringPart, a hidden Android platform class,
 * written from the app's callers: a text field of a multipart/form-data body, sent in the given
 * charset (US-ASCII when none is given).
 */
package com.android.internal.http.multipart;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class StringPart extends Part {

    private final String name;
    private final String value;
    private final Charset charset;

    public StringPart(String name, String value, String charset) {
        this.name = name;
        this.value = value;
        this.charset = charset == null ? StandardCharsets.US_ASCII : Charset.forName(charset);
    }

    @Override
    void addTo(MultipartEntityBuilder builder) {
        builder.addTextBody(name, value, ContentType.create("text/plain", charset));
    }
}
