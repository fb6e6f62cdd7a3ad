/*
 * Stub: stands in for the structure library, which no registry serves. A new record of a type, on
 * behalf of a module; without an id the store gives it one.
 */
package com.syvilin.structure.service.model;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class StructureCreateRequest {
    private String module;
    private String type;
    private Map<String, Object> fields;
    private String id;

    public static StructureCreateRequest of(String module, String type, Map<String, Object> fields) {
        return fill(new StructureCreateRequest(), module, type, fields);
    }

    static <T extends StructureCreateRequest> T fill(T request, String module, String type, Map<String, Object> fields) {
        request.setModule(module);
        request.setType(type);
        request.setFields(fields);
        return request;
    }
}
