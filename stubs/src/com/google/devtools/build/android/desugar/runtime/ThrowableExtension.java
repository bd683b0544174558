// Stand-in for the desugar runtime class of Android's build tools (a build-tool runtime class that
// no served package provides): only printStackTrace(Throwable), the member the code calls.
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {

    private ThrowableExtension() {
    }

    public static void printStackTrace(Throwable t) {
        t.printStackTrace();
    }
}
