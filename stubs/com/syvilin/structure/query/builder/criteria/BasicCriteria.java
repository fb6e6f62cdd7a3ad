/*
 * Stub: stands in for the structure library, which no registry serves. Compares the value at a
 * JSON path of a record with a given value: "eq" equals it, "in" is one of the given collection,
 * "lt" is less than it, numbers by value and text in its order. A record without the path does
 * not match.
 */
package com.syvilin.structure.query.builder.criteria;

import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;

public class BasicCriteria implements Criteria {
    private final String member;
    private final String type;
    private final Object value;

    private BasicCriteria(String member, String type, Object value) {
        this.member = member;
        this.type = type;
        this.value = value;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public boolean matches(Map<String, Object> record) {
        Object actual;
        try {
            actual = JsonPath.read(record, member);
        } catch (PathNotFoundException e) {
            return false;
        }
        switch (type) {
            case "eq":
                return same(actual, value);
            case "in":
                return ((Collection<?>) value).stream().anyMatch(candidate -> same(actual, candidate));
            case "lt":
                return actual != null && compare(actual, value) < 0;
            default:
                throw new IllegalArgumentException("Unknown criteria type " + type);
        }
    }

    private static boolean same(Object actual, Object expected) {
        if (actual instanceof Number && expected instanceof Number) {
            return compare(actual, expected) == 0;
        }
        return Objects.equals(actual, expected);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object actual, Object expected) {
        if (actual instanceof Number && expected instanceof Number) {
            return new BigDecimal(actual.toString()).compareTo(new BigDecimal(expected.toString()));
        }
        return ((Comparable) actual).compareTo(expected);
    }

    public static class Builder implements Criteria.Builder {
        private String member;
        private String type;
        private Object value;

        public Builder member(String member) {
            this.member = member;
            return this;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder value(Object value) {
            this.value = value;
            return this;
        }

        @Override
        public Criteria build() {
            return new BasicCriteria(member, type, value);
        }
    }
}
