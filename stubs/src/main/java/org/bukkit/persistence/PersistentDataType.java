// Stand-in for the Paper API type org.bukkit.persistence.PersistentDataType (GalteVik's stand-in server, not Paper).
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = of(Byte.class);
    PersistentDataType<Integer, Integer> INTEGER = of(Integer.class);
    PersistentDataType<Long, Long> LONG = of(Long.class);
    PersistentDataType<Double, Double> DOUBLE = of(Double.class);
    PersistentDataType<String, String> STRING = of(String.class);

    Class<P> getPrimitiveType();
    Class<C> getComplexType();

    /**
     * Unlike Paper's types, these carry no toPrimitive or fromPrimitive conversions.
     */
    private static <T> PersistentDataType<T, T> of(Class<T> c) {
        return new PersistentDataType<>() {
            public Class<T> getPrimitiveType() { return c; }
            public Class<T> getComplexType() { return c; }
        };
    }
}
