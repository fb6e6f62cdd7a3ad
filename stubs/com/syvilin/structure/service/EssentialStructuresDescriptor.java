/*
 * Stub: stands in for the structure library, which no registry serves. A module's bean that
 * declares the stored types it needs.
 */
package com.syvilin.structure.service;

import com.syvilin.structure.schema.StructureDefinition;

import java.util.List;

public interface EssentialStructuresDescriptor {

    List<StructureDefinition> essentialStructures();
}
