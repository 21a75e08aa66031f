/*
 * Assigns a string value to a named field of a Fragment after converting it to the field's type.
 * The field is found by its plain name or with a leading underscore, walking up the class
 * hierarchy. The converted value then goes through a public setter named after the field when one
 * exists, and otherwise is written straight into the field.
 */
package com.welvatia.mobility.util;

import android.net.Uri;
import android.support.v4.app.Fragment;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Locale;

public class ReflectionUtils {
    public static void setField(Fragment formFragment,
                                String fieldName,
                                String fieldValue)
            throws IllegalAccessException, InvocationTargetException, NoSuchFieldException {
        Class<?> clazz = formFragment.getClass();

        Field field = _getDeclaredField(clazz, fieldName);

        // The setter name comes from fieldName, not from the matched field. For "title" the field
        // may be title or _title, but the setter is always setTitle, taking exactly the field's
        // type.
        String firstLetter = fieldName.substring(0, 1).toUpperCase(Locale.US);
        String setterName = "set" + firstLetter + fieldName.substring(1);
        // Conversion runs before the setter lookup, so an unsupported type or an unparseable
        // number throws even when a setter exists.
        Object paramCastToProperClass = _castFieldValueToProperClass(fieldValue, field.getType());
        try {
            Method setterMethod = clazz.getMethod(setterName, field.getType());
            setterMethod.invoke(formFragment, paramCastToProperClass);
        } catch (NoSuchMethodException e) {
            _setFieldViaReflection(formFragment, field, paramCastToProperClass);
        }
    }

    private static void _setFieldViaReflection(Object formFragment,
                                               Field field,
                                               Object param) throws IllegalAccessException {
        Class<?> fieldType = field.getType();
        // setAccessible lets private fields be written. The boxed value from the converter is
        // unboxed by the casts below.
        field.setAccessible(true);
        if (fieldType.equals(String.class)) {
            field.set(formFragment, param);
        } else if (fieldType.equals(Uri.class)) {
            field.set(formFragment, param);
        } else if (fieldType.equals(int.class)) {
            field.setInt(formFragment, (int) param);
        } else if (fieldType.equals(float.class)) {
            field.setFloat(formFragment, (float) param);
        } else if (fieldType.equals(double.class)) {
            field.setDouble(formFragment, (double) param);
        } else if (fieldType.equals(boolean.class)) {
            field.setBoolean(formFragment, (boolean) param);
        } else if (fieldType.equals(long.class)) {
            field.setLong(formFragment, (long) param);
        } else if (fieldType.equals(Date.class)) {
            throw new NoSuchMethodError("Date params not implemented");
        }
    }

    private static Field _getDeclaredField(Class<?> clazz,
                                           String fieldName) throws NoSuchFieldException {
        Field declaredField;
        try {
            // getDeclaredField sees only this class's own fields, hence the recursive walk up to
            // superclasses. At each level the plain name is tried before the underscored one.
            declaredField = clazz.getDeclaredField(fieldName);
        } catch (NoSuchFieldException e) {
            // Fields in subclasses will still have the _ for their instance variables
            try {
                declaredField = clazz.getDeclaredField("_" + fieldName);
            } catch (NoSuchFieldException e1) {
                Class<?> superclass = clazz.getSuperclass();
                if (superclass != null) {
                    declaredField = _getDeclaredField(superclass, fieldName);
                } else {
                    // Reached only at the root class, so the caller gets the NoSuchFieldException
                    // for the underscored name.
                    throw e1;
                }
            }
        }
        return declaredField;
    }

    private static Object _castFieldValueToProperClass(String value,
                                                       Class<?> type) {
        Object paramToRet;
        if (type.equals(String.class)) {
            paramToRet = value;
        } else
        if (type.equals(Uri.class)) {
            paramToRet = Uri.parse(value);
        }
        else if (type.equals(int.class)) {
            paramToRet = Integer.parseInt(value);
        } else if (type.equals(float.class)) {
            paramToRet = Float.parseFloat(value);
        } else if (type.equals(double.class)) {
            paramToRet = Double.parseDouble(value);
        } else if (type.equals(boolean.class)) {
            // Anything other than "true" in any letter case, null included, becomes false rather
            // than throwing. The numeric parsers above and below throw NumberFormatException
            // instead.
            paramToRet = Boolean.parseBoolean(value);
        } else if (type.equals(long.class)) {
            paramToRet = Long.parseLong(value);
        } else if (type.equals(Date.class)) {
            throw new UnsupportedOperationException("Date params not implemented");
        } else {
            throw new UnsupportedOperationException(String.format("Unsupported field type %s", type.getSimpleName()));
        }
        return paramToRet;
    }

    // Not instantiable by design
    protected ReflectionUtils() {
    }
}
