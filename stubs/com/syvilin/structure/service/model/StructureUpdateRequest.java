/*
 * Stub: stands in for the structure library, which no registry serves. New fields for the stored
 * record with the given id, sent with the version the caller holds.
 */
package com.syvilin.structure.service.model;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class StructureUpdateRequest extends StructureCreateRequest {
    private Integer version;

    public static StructureUpdateRequest of(String module, String type, Map<String, Object> fields) {
        return fill(new StructureUpdateRequest(), module, type, fields);
    }
}
