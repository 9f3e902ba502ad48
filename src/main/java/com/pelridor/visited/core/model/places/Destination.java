/*
 * Anything with a display name, as Region and Airport provide.
 */
package com.pelridor.visited.core.model.places;

public interface Destination {
    String getName();
}
