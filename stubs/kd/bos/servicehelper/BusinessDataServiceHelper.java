/*
 * Stand-in for the host platform's BusinessDataServiceHelper: an in-memory store of records per
 * entity name, keyed by the text of their "id". It gives and keeps copies, so a change to a loaded
 * record lasts only once it is saved.
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BusinessDataServiceHelper {
    private static final Map<String, Map<String, DynamicObject>> STORE = new HashMap<>();

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        Map<String, DynamicObject> records = records(type.getName());
        return Arrays.stream(pks).map(pk -> records.get(String.valueOf(pk))).filter(Objects::nonNull)
                .map(DynamicObject::copy).toArray(DynamicObject[]::new);
    }

    public static void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            records(object.getDataEntityType().getName()).put(String.valueOf(object.getPkValue()), object.copy());
        }
    }

    /**
     * Empties the store.
     */
    public static void clear() {
        STORE.clear();
    }

    /**
     * The stored records of an entity, in the order they were first saved.
     */
    static Map<String, DynamicObject> records(String entity) {
        return STORE.computeIfAbsent(entity, name -> new LinkedHashMap<>());
    }
}
