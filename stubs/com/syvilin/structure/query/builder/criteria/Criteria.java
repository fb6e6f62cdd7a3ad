/*
 * Stub: stands in for the structure library, which no registry serves. A condition that a stored
 * record must meet to be part of a query's result.
 */
package com.syvilin.structure.query.builder.criteria;

import java.util.Map;

public interface Criteria {

    boolean matches(Map<String, Object> record);

    interface Builder {
        Criteria build();
    }
}
