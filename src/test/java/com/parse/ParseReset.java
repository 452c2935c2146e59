package com.parse;

import org.junit.rules.ExternalResource;

/**
 * Parse keeps static state across the tests of one Robolectric sandbox, and App initializes it
 * again before each test: this rule ends it after each test through the package-private destroy.
 */
public class ParseReset extends ExternalResource {
    @Override
    protected void after() {
        Parse.destroy();
    }
}
