/*
 * How a FacebookAuth login ended, passed to FacebookLoginListener.onResult.
 */
package com.pelridor.visited.core;

public enum FacebookLoginResult {
    SUCCESS, NO_EMAIL, CANCELLED
}
