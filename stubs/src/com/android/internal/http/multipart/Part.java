/*
 * Stand-in for com.android.internal.http.multipart.Part, a hidden Android platform class, written
 * from the app's callers: one part of a multipart/form-data body, built by httpmime.
 */
package com.android.internal.http.multipart;

import org.apache.http.entity.mime.MultipartEntityBuilder;

public abstract class Part {

    /** Adds this part to the form being built. */
    abstract void addTo(MultipartEntityBuilder builder);
}
