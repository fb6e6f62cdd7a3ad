/*
 * Stub: stands in for the structure library, which no registry serves. One declared field of a
 * stored type: its type, an optional default, an optional size and its flags.
 */
package com.syvilin.structure.schema;

public record StructureFieldDefinition(StructureFieldType type, String defaultValue, String size,
                                       boolean required, boolean updatable, boolean indexed, boolean unique,
                                       String reference, boolean encrypted) {
}
