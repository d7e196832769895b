// Stands in for the WebView APK's support-library glue (org.chromium.support_lib_glue), which a device's
// WebView provides and Robolectric's WebView lacks: androidx.webkit finds it by name. It offers the one
// feature the app uses, ALGORITHMIC_DARKENING, and keeps each WebSettings' darkening flag.
package org.chromium.support_lib_glue;

import java.lang.reflect.InvocationHandler;
import java.util.Map;
import java.util.WeakHashMap;

public final class SupportLibReflectionUtil {
    private static final Map<Object, Boolean> DARKENING = new WeakHashMap<>();

    private SupportLibReflectionUtil() {}

    public static InvocationHandler createWebViewProviderFactory() {
        InvocationHandler converter = (proxy, method, args) -> {
            if (!method.getName().equals("convertSettings")) throw new UnsupportedOperationException(method.getName());
            Object settings = args[0];
            return (InvocationHandler) (p, m, a) -> {
                switch (m.getName()) {
                    case "setAlgorithmicDarkeningAllowed":
                        synchronized (DARKENING) { DARKENING.put(settings, (Boolean) a[0]); }
                        return null;
                    case "isAlgorithmicDarkeningAllowed":
                        synchronized (DARKENING) { return Boolean.TRUE.equals(DARKENING.get(settings)); }
                    default:
                        throw new UnsupportedOperationException(m.getName());
                }
            };
        };
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "getSupportedFeatures": return new String[] {"ALGORITHMIC_DARKENING"};
                case "getWebkitToCompatConverter": return converter;
                default: throw new UnsupportedOperationException(method.getName());
            }
        };
    }
}
