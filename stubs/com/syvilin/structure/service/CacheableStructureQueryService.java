/*
 * Stub: stands in for the structure library, which no registry serves. The query side of the
 * structure service for lookups that may be cached; this stand-in keeps no cache, so every query
 * sees the current records.
 */
package com.syvilin.structure.service;

import com.syvilin.structure.query.builder.StructureQuery;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class CacheableStructureQueryService {

    private final StructureService structureService;

    public List<Map<String, Object>> query(StructureQuery query) {
        return structureService.query(query);
    }
}
