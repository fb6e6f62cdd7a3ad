/*
 * Stub: stands in for the structure library, which no registry serves. The types a declared field
 * can have.
 */
package com.syvilin.structure.schema;

public enum StructureFieldType {
    STRING, OBJECT, ARRAY, INTEGER, DATETIME
}
