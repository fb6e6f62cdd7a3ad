/*
 * Stub: stands in for the structure library, which no registry serves. Declares a stored type and
 * its fields; the structure service accepts records of the declared types only.
 */
package com.syvilin.structure.schema;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class StructureDefinition {
    private String type;
    private boolean warehouse;
    private Map<String, StructureFieldDefinition> fields;
}
