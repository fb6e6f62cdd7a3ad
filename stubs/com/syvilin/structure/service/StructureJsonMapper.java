/*
 * Stub: stands in for the structure library, which no registry serves. Turns stored records into
 * classes and objects into records, with Instants as SQL datetime text. Record keys that a class
 * lacks are passed over.
 */
package com.syvilin.structure.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvilin.utils.InstantModule;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class StructureJsonMapper {

    private final ObjectMapper objectMapper = new ObjectMapper()
            .registerModule(new InstantModule())
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    public <T> T read(Map<String, Object> record, Class<T> type) {
        return objectMapper.convertValue(record, type);
    }

    public List<Map<String, Object>> convertToGenerics(List<?> values) {
        return objectMapper.convertValue(values, new TypeReference<>() {});
    }

    /**
     * A deep copy of the object as plain maps, lists and values, as the store keeps it.
     */
    Map<String, Object> toRecord(Object value) {
        try {
            return objectMapper.readValue(objectMapper.writeValueAsBytes(value), new TypeReference<>() {});
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
