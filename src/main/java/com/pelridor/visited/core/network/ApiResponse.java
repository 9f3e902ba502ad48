/*
 * Wraps a successful answer's payload as a plain Object that subclasses cast back to their type.
 */
package com.pelridor.visited.core.network;

public class ApiResponse {
    private final Object data;

    public ApiResponse(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
