/*
 * Contract for parsing JSON text, converting objects to string-keyed maps, and serializing objects
 * back to text.
 */
package com.syvilin.cloud.workflow.awsonprem.utils;

import java.util.List;
import java.util.Map;

public interface JsonUtil {

    Object read(String json);

    List<Map<String, Object>> writeToGenerics(List<?> json);
    Map<String, Object> writeToGeneric(Object json);

    Map<String, Object> readMap(String json);

    String write(Object json);
}
