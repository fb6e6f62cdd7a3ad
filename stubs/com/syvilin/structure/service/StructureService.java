/*
 * Stub: stands in for the structure library and its database, which no registry serves. An
 * in-memory store of typed JSON records. The types are those that the EssentialStructuresDescriptor
 * beans declare; another type is refused. A record is its fields, as plain JSON values, plus its
 * "id" and its "version", 1 when created and raised by each update. Every call hands out copies.
 */
package com.syvilin.structure.service;

import com.syvilin.structure.query.builder.StructureQuery;
import com.syvilin.structure.schema.StructureDefinition;
import com.syvilin.structure.service.model.StructureCreateRequest;
import com.syvilin.structure.service.model.StructureUpdateRequest;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Service;

@Service
public class StructureService {

    private final StructureJsonMapper structureJsonMapper;
    /**
     * Type, then id, then record.
     */
    private final Map<String, Map<String, Map<String, Object>>> records = new HashMap<>();

    public StructureService(List<EssentialStructuresDescriptor> descriptors, StructureJsonMapper structureJsonMapper) {
        this.structureJsonMapper = structureJsonMapper;
        descriptors.stream()
                .flatMap(descriptor -> descriptor.essentialStructures().stream())
                .map(StructureDefinition::getType)
                .forEach(type -> records.put(type, new LinkedHashMap<>()));
    }

    public synchronized List<Map<String, Object>> query(StructureQuery query) {
        return recordsOf(query.getType()).values().stream()
                .filter(record -> matches(query, record))
                .map(structureJsonMapper::toRecord)
                .toList();
    }

    public synchronized Map<String, Object> queryById(String type, UUID id) {
        return structureJsonMapper.toRecord(find(type, id.toString()));
    }

    public synchronized Map<String, Object> create(StructureCreateRequest request) {
        String id = request.getId() != null ? request.getId() : UUID.randomUUID().toString();
        return store(request, id, 1);
    }

    public synchronized Map<String, Object> update(StructureUpdateRequest request) {
        Map<String, Object> stored = find(request.getType(), request.getId());
        return store(request, request.getId(), (Integer) stored.get("version") + 1);
    }

    public synchronized void delete(StructureQuery query) {
        recordsOf(query.getType()).values().removeIf(record -> matches(query, record));
    }

    private Map<String, Object> store(StructureCreateRequest request, String id, int version) {
        Map<String, Object> record = structureJsonMapper.toRecord(request.getFields());
        record.put("id", id);
        record.put("version", version);
        recordsOf(request.getType()).put(id, record);
        return structureJsonMapper.toRecord(record);
    }

    private Map<String, Object> find(String type, String id) {
        Map<String, Object> record = recordsOf(type).get(id);
        if (record == null) {
            throw new IllegalArgumentException("No " + type + " with id " + id);
        }
        return record;
    }

    private Map<String, Map<String, Object>> recordsOf(String type) {
        Map<String, Map<String, Object>> ofType = records.get(type);
        if (ofType == null) {
            throw new IllegalArgumentException("Unknown structure type " + type);
        }
        return ofType;
    }

    private static boolean matches(StructureQuery query, Map<String, Object> record) {
        return query.getCriteria().stream().allMatch(criteria -> criteria.matches(record));
    }
}
