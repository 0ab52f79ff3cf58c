/*
 * A single destroy method for objects that can be torn down.
 */
package io.split.android.rum.internal;

public interface Destructible {
    void destroy();
}
