/*
 * getEGL answers every caller with one shared proxy that keeps no state between calls, so handles
 * only count up and nothing made current is ever reported back.
 */
package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicLong;

import javax.microedition.khronos.opengles.GL;

import com.google.android.gles_jni.EGLContextImpl;
import com.google.android.gles_jni.EGLDisplayImpl;
import com.google.android.gles_jni.EGLSurfaceImpl;

/**
 * Stand-in for the EGL driver (the renderer cannot run under Robolectric). It comes before
 * android-all on the class path; getEGL answers every EGL10/EGL11 call with success: one
 * RGB565 config with a 16-bit depth buffer, new handles for contexts and surfaces, EGL_SUCCESS
 * for errors. Nothing is drawn.
 */
public abstract class EGLContext {

    private static final AtomicLong s_Handles = new AtomicLong(1);

    private static final EGLConfig s_Config = new EGLConfig() {
    };

    private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGL11.class.getClassLoader(),
            new Class<?>[] { EGL11.class }, (proxy, method, args) -> {
                switch (method.getName()) {
                case "eglGetDisplay":
                    return new EGLDisplayImpl(1);
                case "eglCreateContext":
                    return new EGLContextImpl(s_Handles.getAndIncrement());
                case "eglCreateWindowSurface":
                case "eglCreatePbufferSurface":
                case "eglCreatePixmapSurface":
                    return new EGLSurfaceImpl(s_Handles.getAndIncrement());
                case "eglGetConfigs":
                case "eglChooseConfig":
                    EGLConfig[] configs = (EGLConfig[]) args[args.length - 3];
                    if (configs != null && configs.length > 0) {
                        configs[0] = s_Config;
                    }
                    ((int[]) args[args.length - 1])[0] = 1;
                    return true;
                case "eglGetConfigAttrib":
                    ((int[]) args[3])[0] = attribute((Integer) args[2]);
                    return true;
                case "eglGetError":
                    return EGL10.EGL_SUCCESS;
                case "eglQueryString":
                    return "stand-in";
                // Stays EGL_NO_CONTEXT even after eglMakeCurrent returns true, unlike a real EGL,
                // which reports the context current on the calling thread.
                case "eglGetCurrentContext":
                    return EGL10.EGL_NO_CONTEXT;
                case "eglGetCurrentSurface":
                    return EGL10.EGL_NO_SURFACE;
                case "eglGetCurrentDisplay":
                    return EGL10.EGL_NO_DISPLAY;
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                case "toString":
                    return "EGL stand-in";
                default:
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                }
            });

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();

    private static int attribute(int name) {
        switch (name) {
        case EGL10.EGL_RED_SIZE:
        case EGL10.EGL_BLUE_SIZE:
            return 5;
        case EGL10.EGL_GREEN_SIZE:
            return 6;
        case EGL10.EGL_DEPTH_SIZE:
            return 16;
        case EGL10.EGL_BUFFER_SIZE:
            return 16;
        case EGL10.EGL_SURFACE_TYPE:
            return EGL10.EGL_WINDOW_BIT;
        case EGL10.EGL_CONFIG_CAVEAT:
            return EGL10.EGL_NONE;
        default:
            return 0;
        }
    }
}
