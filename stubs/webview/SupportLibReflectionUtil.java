// Stands in for the WebView APK's support-library glue (org.chromium.support_lib_glue), which a device's
// WebView provides and Robolectric's WebView lacks: androidx.webkit finds it by name. It offers the one
// feature the app uses, ALGORITHMIC_DARKENING, whose setting draws nothing here.
package org.chromium.support_lib_glue;

import java.lang.reflect.InvocationHandler;

public final class SupportLibReflectionUtil {
    private SupportLibReflectionUtil() {}

    public static InvocationHandler createWebViewProviderFactory() {
        InvocationHandler settings = (proxy, method, args) -> {
            // Only the setter is answered, so reading the darkening flag back throws here.
            if (!method.getName().equals("setAlgorithmicDarkeningAllowed")) throw new UnsupportedOperationException(method.getName());
            return null;
        };
        InvocationHandler converter = (proxy, method, args) -> {
            if (!method.getName().equals("convertSettings")) throw new UnsupportedOperationException(method.getName());
            return settings;
        };
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "getSupportedFeatures": return new String[] {"ALGORITHMIC_DARKENING"};
                case "getWebkitToCompatConverter": return converter;
                // Any other call throws, whereas a device's glue answers the whole provider
                // interface.
                default: throw new UnsupportedOperationException(method.getName());
            }
        };
    }
}
