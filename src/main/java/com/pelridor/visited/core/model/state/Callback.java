/*
 * Receives a step's result on success, or its ApiError on failure.
 */
package com.pelridor.visited.core.model.state;

import com.pelridor.visited.core.network.ApiError;

public interface Callback<T> {
    void onSuccess(T result);
    void onError(ApiError error);
}
