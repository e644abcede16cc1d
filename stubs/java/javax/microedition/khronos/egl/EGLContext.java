// Stand-in for the device's EGL context (a display device is not rebuilt here): getEGL gives an EGL
// with one display, one RGBA8888 config with a 16-bit depth buffer, and one current context.
// Android's own class reaches native code that is absent under Robolectric.
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
    private static final EGL10 EGL_INSTANCE = new EGL10() {
        private final EGLDisplay display = new EGLDisplay() { };
        private final EGLConfig config = new EGLConfig() { };
        private final EGLContext current = new EGLContext() {
            @Override
            public GL getGL() {
                return null;
            }
        };

        public boolean eglChooseConfig(EGLDisplay d, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig) {
            if (configs != null && configSize > 0) configs[0] = config;
            if (numConfig != null) numConfig[0] = 1;
            return true;
        }

        public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext shareContext, int[] attribList) {
            return current;
        }

        public boolean eglDestroyContext(EGLDisplay d, EGLContext context) {
            return true;
        }

        public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig c, int attribute, int[] value) {
            switch (attribute) {
                case 0x3024: case 0x3023: case 0x3022: case 0x3021: value[0] = 8; break; // red, green, blue, alpha
                case 0x3025: value[0] = 16; break; // depth
                default: value[0] = 0;
            }
            return true;
        }

        public EGLContext eglGetCurrentContext() {
            return current;
        }

        public EGLDisplay eglGetDisplay(Object nativeDisplay) {
            return display;
        }

        public int eglGetError() {
            return 0x3000; // EGL_SUCCESS
        }

        public boolean eglInitialize(EGLDisplay d, int[] majorMinor) {
            if (majorMinor != null) {
                majorMinor[0] = 1;
                majorMinor[1] = 4;
            }
            return true;
        }

        public boolean eglTerminate(EGLDisplay d) {
            return true;
        }
    };

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();
}
