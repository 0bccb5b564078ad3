/*
 * Stand-in for the engine's base of Java wrappers around native objects: it keeps the native
 * handle and the wrapped type's name.
 */
package com.melsatra.insbase.nativeref;

public class NativeObjectRef {
    protected final long mNativeRef;
    protected final String mTypeName;

    public NativeObjectRef(long nativeRef, String typeName) {
        mNativeRef = nativeRef;
        mTypeName = typeName;
    }
}
