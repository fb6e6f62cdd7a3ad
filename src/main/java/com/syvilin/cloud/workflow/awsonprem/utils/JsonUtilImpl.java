/*
 * Implements the JSON contract with one Jackson ObjectMapper, which Spring injects through the
 * Lombok-generated constructor. Parse methods return null for blank text, and conversions return
 * null for null input. Jackson failures are rethrown as IllegalArgumentException with the cause
 * kept.
 */
package com.syvilin.cloud.workflow.awsonprem.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class JsonUtilImpl implements JsonUtil {
    private final ObjectMapper objectMapper;

    @Override
    public Object read(String json) {
        try {
            if (StringUtils.isBlank(json)) return null;
            // Object.class lets Jackson choose a map, list, string, number, boolean or null from
            // the JSON's top-level shape.
            return objectMapper.readValue(json, Object.class);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Could not parse", e);
        }
    }

    @Override
    public List<Map<String, Object>> writeToGenerics(List<?> json) {
        if(json == null) return null;
        // convertValue runs each element through Jackson's tree model, so beans become field-name
        // maps; an element that is not object-shaped makes it throw IllegalArgumentException.
        return objectMapper.convertValue(json, new TypeReference<List<Map<String, Object>>>() {});
    }

    @Override
    public Map<String, Object> writeToGeneric(Object json) {
        if(json == null) return null;
        return objectMapper.convertValue(json, new TypeReference<Map<String, Object>>() {});
    }


    @Override
    public Map<String, Object> readMap(String json) {
        try {
            if (StringUtils.isBlank(json)) return null;
            // A top-level JSON array or scalar fails here and surfaces as
            // IllegalArgumentException.
            return objectMapper.readValue(json, new TypeReference<Map<String, Object>>() {});
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Could not parse", e);
        }
    }

    @Override
    public String write(Object json) {
        try {
            return objectMapper.writeValueAsString(json);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Could not write JSON", e);
        }
    }
}
