// Stand-in for the LuckPerms plug-in (GalteVik's stand-in server, not LuckPerms): the proxies behind the real API's interfaces.
package standin.luckperms;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;

/**
 * An API object: a call goes to the backing object's non-private method of the same name and number of parameters,
 * else to the interface's default method, else fails with UnsupportedOperationException. equals, hashCode and
 * toString compare and show the backing objects.
 */
record Api(Object impl) implements InvocationHandler {
    @SuppressWarnings("unchecked")
    static <T> T wrap(Object impl, Class<?>... types) {
        return (T) Proxy.newProxyInstance(Api.class.getClassLoader(), types, new Api(impl));
    }

    @SuppressWarnings("unchecked")
    static <T> T impl(Object proxy) {
        return (T) ((Api) Proxy.getInvocationHandler(proxy)).impl;
    }

    @Override
    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
        int n = args == null ? 0 : args.length;
        switch (m.getName() + n) {
            case "equals1" -> {
                return args[0] != null && Proxy.isProxyClass(args[0].getClass())
                        && Proxy.getInvocationHandler(args[0]) instanceof Api o && impl.equals(o.impl);
            }
            case "hashCode0" -> {
                return impl.hashCode();
            }
            case "toString0" -> {
                return impl.toString();
            }
            default -> {
            }
        }
        for (Method own : impl.getClass().getDeclaredMethods()) {
            if (own.getName().equals(m.getName()) && own.getParameterCount() == n && !Modifier.isPrivate(own.getModifiers())) {
                own.setAccessible(true);
                try {
                    return own.invoke(impl, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        }
        if (m.isDefault()) return InvocationHandler.invokeDefault(proxy, m, args);
        throw new UnsupportedOperationException("LuckPerms stand-in: " + m.getDeclaringClass().getSimpleName() + "." + m.getName());
    }
}
