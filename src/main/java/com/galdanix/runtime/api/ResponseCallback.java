/*
 * Turns a response string into an object of the subclass's type argument and delivers it, or an
 * error message, on the main thread. The constructor captures that type argument by reflection.
 * The class must therefore be extended, often anonymously, with a concrete type such as
 * ResponseCallback<Foo>. A String type argument skips Gson and passes the text through unchanged.
 */
package com.galdanix.runtime.api;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galdanix.runtime.utils.ThreadManager;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class ResponseCallback<T> {

    private static final Gson gson = new Gson();

    private final Type mType;

    public ResponseCallback() {
        // Resolved once per instance; null when the direct superclass is not parameterized.
        mType = getSuperclassTypeParameter(getClass());
    }

    static Type getSuperclassTypeParameter(Class<?> subclass) {
        Type superclass = subclass.getGenericSuperclass();
        // This happens for a raw subclass or for a grandchild. If class B extends class A, and A
        // extends ResponseCallback<Foo>, then B's generic superclass is A, a plain Class. B gets
        // null, and every response ends in onError("Missing type parameter.").
        if (superclass instanceof Class) {
            return null;
        }
        ParameterizedType parameterized = (ParameterizedType) superclass;
        if (parameterized == null) {
            return null;
        }
        Type[] typeArguments = parameterized.getActualTypeArguments();
        if (typeArguments.length > 0) {
            return TypeToken.get(typeArguments[0]).getType();
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public void onResponse(String responseString) {
        // Type checks, parsing and every outcome run inside one main-thread task.
        ThreadManager.getInstance().runOnMainThread(() -> {
            if (mType == null) {
                onError("Missing type parameter.");
                return;
            }
            if (mType == String.class) {
                onSuccess((T) responseString);
                return;
            }

            T data;
            try {
                // A null or empty string gives onError(null) instead of being parsed.
                if (TextUtils.isEmpty(responseString)) {
                    onResponseError(null);
                    return;
                } else {
                    data = gson.fromJson(responseString, mType);
                }
            } catch (Exception e) {
                // getMessage may be null.
                onError(e.getMessage());
                return;
            }
            onSuccess(data);
        });
    }

    private void onResponseError(String message) {
        ThreadManager.getInstance().runOnMainThread(() -> {
            onError(message);
        });
    }



    public abstract void onSuccess(T data);

    public abstract void onError(String message);
}
