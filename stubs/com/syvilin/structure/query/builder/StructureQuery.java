/*
 * Stub: stands in for the structure library, which no registry serves. Selects the stored records
 * of one type that meet all of its criteria.
 */
package com.syvilin.structure.query.builder;

import com.syvilin.structure.query.builder.criteria.Criteria;

import java.util.Arrays;
import java.util.List;

import lombok.Getter;

@Getter
public class StructureQuery {
    private final String type;
    private final List<Criteria> criteria;

    private StructureQuery(String type, List<Criteria> criteria) {
        this.type = type;
        this.criteria = criteria;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String type;
        private Criteria.Builder[] criteria = new Criteria.Builder[0];

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder criteria(Criteria.Builder... criteria) {
            this.criteria = criteria;
            return this;
        }

        public StructureQuery build() {
            return new StructureQuery(type, Arrays.stream(criteria).map(Criteria.Builder::build).toList());
        }
    }
}
