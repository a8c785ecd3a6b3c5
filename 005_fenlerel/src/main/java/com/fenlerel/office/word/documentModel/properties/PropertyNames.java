/*
 * Builds a process-wide table that maps integer constant values back to their field names, filled
 * by reflection and read back through nameOf. registerConstants delegates to registerFields, which
 * passes each declared field to registerField, and putName stores each pair.
 */
package com.fenlerel.office.word.documentModel.properties;

import android.util.SparseArray;

import java.lang.reflect.Field;

public class PropertyNames {
    private static SparseArray<String> namesByKey = new SparseArray<String>();

    public static void registerConstants(Class clazz) {
        registerFields(clazz, 0);
    }

    public static void registerFields(Class clazz, int idStart) {
        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            registerField(field, idStart);
        }
    }

    public static void registerField(Field field, int idStart) {
        Class<?> type = field.getType();
        // 25 is the Modifier bit sum public|static|final, so only int fields with exactly those
        // modifiers are registered.
        if (type.isPrimitive() && type.equals(Integer.TYPE) && field.getModifiers() == 25) {
            int key = -1;
            try {
                key = field.getInt(null);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            if (key >= idStart) {
                putName(key, field.getName());
            }
        }
    }

    public static void putName(int key, String name) {
        // With assertions disabled, a duplicate key silently replaces the earlier name.
        assert namesByKey.get(key) == null;
        namesByKey.put(key, name);
    }

    public static String nameOf(int key) {
        return namesByKey.get(key);
    }
}
