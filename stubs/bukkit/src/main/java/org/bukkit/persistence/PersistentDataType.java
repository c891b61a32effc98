// Stand-in for the Bukkit API (Minecraft server): the value types of persistent data.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<Integer, Integer> INTEGER = new PrimitivePersistentDataType<>("INTEGER", Integer.class, Integer.class);
    PersistentDataType<String, String> STRING = new PrimitivePersistentDataType<>("STRING", String.class, String.class);
    PersistentDataType<Byte, Boolean> BOOLEAN = new PrimitivePersistentDataType<>("BOOLEAN", Byte.class, Boolean.class);

    Class<P> getPrimitiveType();

    Class<C> getComplexType();

    /** The built-in types; toString gives the name used in saved files. */
    final class PrimitivePersistentDataType<P, C> implements PersistentDataType<P, C> {
        private final String name;
        private final Class<P> primitive;
        private final Class<C> complex;

        PrimitivePersistentDataType(String name, Class<P> primitive, Class<C> complex) {
            this.name = name;
            this.primitive = primitive;
            this.complex = complex;
        }

        @Override
        public Class<P> getPrimitiveType() { return primitive; }

        @Override
        public Class<C> getComplexType() { return complex; }

        @Override
        public String toString() { return name; }
    }
}
