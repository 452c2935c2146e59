package com.parse;

import org.junit.rules.ExternalResource;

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
}
