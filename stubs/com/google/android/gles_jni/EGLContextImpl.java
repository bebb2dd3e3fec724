/*
 * getGL hands every context one shared proxy, where Android's own class keeps a separate GL object
 * per context; contexts still compare and hash by their handle.
 */
package com.google.android.gles_jni;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Stand-in for the GL driver behind an EGL context (the renderer cannot run under Robolectric).
 * getGL answers GL10/GL11: new names for glGen*, strings for glGetString, a 2048 texture size
 * limit for glGetIntegerv, no error, and defaults elsewhere. Nothing is drawn.
 */
public class EGLContextImpl extends EGLContext {

    private static final AtomicInteger s_Names = new AtomicInteger(1);

    private static final GL s_GL = (GL) Proxy.newProxyInstance(GL11.class.getClassLoader(),
            new Class<?>[] { GL10.class, GL11.class }, (proxy, method, args) -> {
                String name = method.getName();
                if (name.startsWith("glGen") && args != null && args.length == 3) {
                    int[] names = (int[]) args[1];
                    for (int i = 0; i < (Integer) args[0]; i++) {
                        names[(Integer) args[2] + i] = s_Names.getAndIncrement();
                    }
                    return null;
                }
                switch (name) {
                case "glGetString":
                    return (Integer) args[0] == GL10.GL_EXTENSIONS ? "" : "stand-in";
                case "glGetIntegerv":
                    int value = (Integer) args[0] == GL10.GL_MAX_TEXTURE_SIZE ? 2048 : 0;
                    if (args[1] instanceof int[]) {
                        int[] params = (int[]) args[1];
                        // An offset at or past the array's end is skipped silently in this stub,
                        // where Android's GL binding throws IllegalArgumentException.
                        if ((Integer) args[2] < params.length) {
                            params[(Integer) args[2]] = value;
                        }
                    } else if (((IntBuffer) args[1]).hasRemaining()) {
                        ((IntBuffer) args[1]).put(((IntBuffer) args[1]).position(), value);
                    }
                    return null;
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                case "toString":
                    return "GL stand-in";
                default:
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null;
                }
            });

    long mEGLContext;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    @Override
    public GL getGL() {
        return s_GL;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EGLContextImpl && ((EGLContextImpl) o).mEGLContext == mEGLContext;
    }

    @Override
    public int hashCode() {
        return (int) (mEGLContext ^ (mEGLContext >>> 32));
    }
}
