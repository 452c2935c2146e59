package com.parse;

import com.parse.http.ParseHttpRequest;
import com.parse.http.ParseHttpResponse;

import org.junit.rules.ExternalResource;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Parse keeps static state across the tests of one Robolectric sandbox, and App initializes it
 * again before each test: this rule ends it after each test through the package-private destroy.
 */
public class ParseReset extends ExternalResource {
    @Override
    protected void after() {
        Parse.destroy();
    }

    /** Holds the next request whose URL holds the text until the returned future completes (at most 30 s). */
    public static CompletableFuture<Void> holdNextRequest(final String urlPart) {
        final CompletableFuture<Void> release = new CompletableFuture<Void>().completeOnTimeout(null, 30, TimeUnit.SECONDS);
        final AtomicBoolean held = new AtomicBoolean();
        ParsePlugins.get().restClient().addExternalInterceptor(chain -> {
            if (chain.getRequest().getUrl().contains(urlPart) && !held.getAndSet(true)) release.join();
            return chain.proceed(chain.getRequest());
        });
        return release;
    }

    /** Answers the next save (a POST or PUT) of the class with the server's error reply, without sending it. */
    public static void failNextSave(final String className) {
        final AtomicBoolean failed = new AtomicBoolean();
        ParsePlugins.get().restClient().addExternalInterceptor(chain -> {
            ParseHttpRequest request = chain.getRequest();
            if (request.getMethod() != ParseHttpRequest.Method.GET && request.getUrl().contains("classes/" + className) && !failed.getAndSet(true)) {
                byte[] error = "{\"code\":1,\"error\":\"Internal server error.\"}".getBytes(StandardCharsets.UTF_8);
                return new ParseHttpResponse.Builder().setStatusCode(400).setContent(new ByteArrayInputStream(error)).setTotalSize(error.length).build();
            }
            return chain.proceed(request);
        });
    }
}
