/*
 * Stand-in for com.android.internal.http.multipart.MultipartEntity, a hidden Android platform
 * class, written from the app's callers: a multipart/form-data HttpEntity of the given parts, its
 * encoding handed on to httpmime's MultipartEntityBuilder.
 */
package com.android.internal.http.multipart;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class MultipartEntity extends HttpEntityWrapper {

    public MultipartEntity(Part[] parts) {
        super(build(parts));
    }

    private static HttpEntity build(Part[] parts) {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        for (Part part : parts) {
            part.addTo(builder);
        }
        return builder.build();
    }
}
