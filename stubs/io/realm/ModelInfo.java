// Stand-in for Realm Java 4.x (io.realm), written from the app's calls: what the storage stand-in
// reads of a model class by reflection (Realm generates proxy classes instead). Every non-static field
// of the class is a column except @Ignore ones; the table is named after the class's simple name.
package io.realm;

import io.realm.annotations.Ignore;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads a model class's columns by reflection at first use and caches them per class; Realm Java
 * checks model classes when they are compiled, so here an unsupported field type fails only at run
 * time, with IllegalArgumentException.
 */
final class ModelInfo {

    static final class Prop {
        final Field field;
        final String name;
        final RealmFieldType type;
        final boolean nullable;
        final boolean indexed;
        final Class<?> target;

        Prop(Field field, RealmFieldType type, boolean nullable, boolean indexed, Class<?> target) {
            this.field = field;
            this.name = field.getName();
            this.type = type;
            this.nullable = nullable;
            this.indexed = indexed;
            this.target = target;
        }

        Store.Field def() {
            return new Store.Field(type, nullable, indexed, target == null ? null : target.getSimpleName());
        }

        Object get(Object o) {
            try {
                return field.get(o);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        void set(Object o, Object value) {
            try {
                field.set(o, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        /** A plain (not link) field value in its stored form. */
        Object toStored(Object v) {
            if (v == null) return null;
            switch (type) {
                case INTEGER: return ((Number) v).longValue();
                case FLOAT: return ((Number) v).floatValue();
                case DOUBLE: return ((Number) v).doubleValue();
                case BINARY: return ((byte[]) v).clone();
                default: return v;
            }
        }

        /** A stored plain value in the Java type of the field. */
        Object toJava(Object s) {
            Class<?> t = field.getType();
            if (s == null) {
                if (!t.isPrimitive()) return null;
                s = type == RealmFieldType.BOOLEAN ? (Object) false : (Object) 0L;
            }
            switch (type) {
                case INTEGER:
                case FLOAT:
                case DOUBLE:
                    Number n = (Number) s;
                    if (t == int.class || t == Integer.class) return n.intValue();
                    if (t == short.class || t == Short.class) return n.shortValue();
                    if (t == byte.class || t == Byte.class) return n.byteValue();
                    if (t == float.class || t == Float.class) return n.floatValue();
                    if (t == double.class || t == Double.class) return n.doubleValue();
                    return n.longValue();
                case BINARY: return ((byte[]) s).clone();
                default: return s;
            }
        }
    }

    private static final HashMap<Class<?>, ModelInfo> CACHE = new HashMap<>();

    final Class<?> cls;
    final String table;
    final ArrayList<Prop> props = new ArrayList<>();
    Prop pk;
    private final Constructor<?> constructor;

    private ModelInfo(Class<?> c) {
        cls = c;
        table = c.getSimpleName();
        try {
            constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(c + " needs a constructor without arguments", e);
        }
        // Fields of superclasses up to RealmObject also become columns, so a model that extends
        // another model gets one table holding both classes' fields here; Realm Java does not let
        // a model class extend another.
        for (Class<?> k = c; k != RealmObject.class && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic() || f.isAnnotationPresent(Ignore.class)) continue;
                f.setAccessible(true);
                Class<?> t = f.getType();
                boolean nullable = !t.isPrimitive();
                Class<?> target = null;
                RealmFieldType type = RealmFieldType.ofValueType(t);
                if (type != null) {
                    // a plain value
                } else if (RealmList.class.isAssignableFrom(t)) {
                    type = RealmFieldType.LIST;
                    target = (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
                    nullable = false;
                } else if (RealmModel.class.isAssignableFrom(t)) {
                    type = RealmFieldType.OBJECT;
                    target = t;
                } else {
                    throw new IllegalArgumentException(f + ": a type the storage stand-in does not keep");
                }
                if (f.isAnnotationPresent(Required.class)) nullable = false;
                boolean isPk = f.isAnnotationPresent(PrimaryKey.class);
                Prop p = new Prop(f, type, nullable, isPk || f.isAnnotationPresent(Index.class), target);
                props.add(p);
                if (isPk) pk = p;
            }
        }
    }

    static synchronized ModelInfo of(Class<?> c) {
        ModelInfo mi = CACHE.get(c);
        if (mi == null) {
            mi = new ModelInfo(c);
            CACHE.put(c, mi);
        }
        return mi;
    }

    Object newInstance() {
        try {
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
