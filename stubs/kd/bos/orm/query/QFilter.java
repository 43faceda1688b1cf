/*
 * Stand-in for the host platform's QFilter: "=" or "in" on a property, with filters joined by and.
 * A value matches when equal, or when both texts are equal.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /**
     * The property names this filter and those joined to it read.
     */
    public List<String> getProperties() {
        List<String> names = new ArrayList<>(List.of(property));
        ands.forEach(filter -> names.addAll(filter.getProperties()));
        return names;
    }

    /**
     * Whether a row, whose values are read by property name, passes this filter and those joined.
     */
    public boolean test(Function<String, Object> values) {
        Object actual = values.apply(property);
        Collection<?> allowed = !"in".equals(cp) ? Collections.singleton(value)
                : value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
        return allowed.stream().anyMatch(v -> Objects.equals(v, actual)
                        || v != null && actual != null && v.toString().equals(actual.toString()))
                && ands.stream().allMatch(filter -> filter.test(values));
    }
}
