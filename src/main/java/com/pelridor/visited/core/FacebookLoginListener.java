/*
 * Hears FacebookAuth's outcome; onEmail follows only a SUCCESS result.
 */
package com.pelridor.visited.core;

public interface FacebookLoginListener {
    void onResult(FacebookLoginResult result);
    void onEmail(String email);
}
