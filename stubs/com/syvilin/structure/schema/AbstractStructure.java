/*
 * Stub: stands in for the structure library, which no registry serves. The base of every class
 * that a stored structure record is read into; the record's id.
 */
package com.syvilin.structure.schema;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public abstract class AbstractStructure {
    private String id;
}
