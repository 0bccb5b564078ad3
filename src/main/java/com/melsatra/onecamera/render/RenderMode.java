package com.melsatra.onecamera.render;

/**
 * How preview frames are rendered: decoded directly, or with a render method.
 */
public class RenderMode {
    public Type type;
    public RenderMethod renderMethod;

    public static RenderMode directDecoding() {
        RenderMode renderMode = new RenderMode();
        renderMode.type = Type.DirectDecoding;
        return renderMode;
    }

    public enum Type {
        DirectDecoding
    }
}
