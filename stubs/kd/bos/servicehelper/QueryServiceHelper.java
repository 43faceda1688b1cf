/*
 * Stand-in for the host platform's QueryServiceHelper: queries the in-memory store. A row is made
 * for each stored record, or for each row of the entry that a selected or filtered name goes
 * through. A dotted name follows references; a name that ends on a reference gives its id.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectType type = new DynamicObjectType(entity);
        for (String name : selectFields.split(",")) {
            type.getProperties().add(name.trim());
        }
        List<String> names = new ArrayList<>(type.getProperties());
        Arrays.stream(filters).forEach(filter -> names.addAll(filter.getProperties()));
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject record : BusinessDataServiceHelper.records(entity).values()) {
            String entry = names.stream().map(name -> name.split("\\.")[0])
                    .filter(name -> record.get(name) instanceof DynamicObjectCollection).findFirst().orElse(null);
            List<DynamicObject> entryRows = entry == null ? Collections.singletonList(null) : (DynamicObjectCollection) record.get(entry);
            for (DynamicObject entryRow : entryRows) {
                Function<String, Object> values = name -> value(record, entry, entryRow, name);
                if (Arrays.stream(filters).allMatch(filter -> filter.test(values))) {
                    DynamicObject row = new DynamicObject(type);
                    type.getProperties().forEach(name -> row.set(name, values.apply(name)));
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static Object value(DynamicObject record, String entry, DynamicObject entryRow, String name) {
        String[] parts = name.split("\\.");
        Object value = parts[0].equals(entry) ? entryRow : record.get(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            value = value instanceof DynamicObject ? ((DynamicObject) value).get(parts[i]) : null;
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
