package com.prilarex.utils;

import java.io.Serializable;

/**
 * A callback that is also serializable.
 * @param <T> the type of the parameter to the callback.
 */
public interface SerializableCallback<T> extends Callback<T>, Serializable {
}
