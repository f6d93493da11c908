// Part of the in-memory replacement for Cloud Firestore: a collection that keeps each added
// document. As Firestore does, it stores a copy of the object's data (its public fields, nested
// objects and lists), not the object itself.
package com.google.firebase.firestore;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CollectionReference {
    private final List<Map<String, Object>> documents = Collections.synchronizedList(new ArrayList<>());

    @SuppressWarnings("unchecked")
    public void add(Object data) {
        documents.add((Map<String, Object>) toData(data));
    }

    /** The documents added so far, oldest first. */
    public List<Map<String, Object>> getDocuments() {
        return new ArrayList<>(documents);
    }

    private static Object toData(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(toData(item));
            }
            return list;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        for (Field field : value.getClass().getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                try {
                    map.put(field.getName(), toData(field.get(value)));
                } catch (IllegalAccessException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        }
        return map;
    }
}
