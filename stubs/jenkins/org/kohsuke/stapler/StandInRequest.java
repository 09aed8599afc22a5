/*
 * Stand-in for Jenkins' web layer: a form submission as a StaplerRequest whose bindJSON binds
 * the form's JSON as Stapler does. Its other methods throw UnsupportedOperationException.
 */
package org.kohsuke.stapler;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import net.sf.json.JSONObject;
import net.sf.json.util.JSONUtils;

import org.apache.commons.lang3.StringUtils;

public final class StandInRequest {
    private StandInRequest() { }

    public static StaplerRequest create() {
        return (StaplerRequest) Proxy.newProxyInstance(StaplerRequest.class.getClassLoader(),
                new Class<?>[] {StaplerRequest.class}, (proxy, method, args) -> {
                    if (!method.getName().equals("bindJSON") || !(args[1] instanceof JSONObject json)) {
                        throw new UnsupportedOperationException(method.getName());
                    }
                    Object bean = args[0] instanceof Class<?> type ? construct(type) : args[0];
                    bind(bean, json);
                    return bean;
                });
    }

    /** Calls the {@code @DataBoundConstructor}; the plugin's take no arguments. */
    private static Object construct(Class<?> type) throws ReflectiveOperationException {
        for (Constructor<?> c : type.getConstructors()) {
            if (c.isAnnotationPresent(DataBoundConstructor.class)) {
                // Passes no arguments, so a constructor with parameters fails here, while Stapler
                // fills them from the JSON.
                return c.newInstance();
            }
        }
        throw new IllegalArgumentException(type.getName() + " has no @DataBoundConstructor");
    }

    /** Calls the {@code @DataBoundSetter} of each key in {@code json}. */
    private static void bind(Object bean, JSONObject json) throws ReflectiveOperationException {
        for (Method setter : bean.getClass().getMethods()) {
            if (!setter.isAnnotationPresent(DataBoundSetter.class)) {
                continue;
            }
            String key = StringUtils.uncapitalize(setter.getName().substring(3));
            if (!json.containsKey(key)) {
                continue;
            }
            Object value = json.get(key);
            Class<?> type = setter.getParameterTypes()[0];
            if (JSONUtils.isNull(value)) {
                value = type == boolean.class ? Boolean.FALSE : null;
            } else if (type == boolean.class || type == Boolean.class) {
                value = Boolean.valueOf(String.valueOf(value));
            } else {
                // Every other value becomes its string form, so a setter taking an int, a list or
                // a nested object fails with IllegalArgumentException, while Stapler converts
                // those.
                value = String.valueOf(value);
            }
            setter.invoke(bean, value);
        }
    }
}
