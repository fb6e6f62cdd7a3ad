/*
 * Writes a value into a JSON document at a dotted path, creating absent ancestor objects by
 * recursing up the path.
 */
package com.syvilin.cloud.workflow.awsonprem.utils;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.PathNotFoundException;

import java.util.LinkedHashMap;

public class JsonPathUtils {

    // Puts the value at the path, creating any missing parent objects first.
    public static void forcePut(DocumentContext ctx, String path, Object value) {
        // For "$.a.b" the parent is "$.a" and the child "b"; a path with no dot makes substring
        // throw.
        int pos = path.lastIndexOf('.');
        String parent = path.substring(0, pos);
        String child = path.substring(pos+1);
        try {
            ctx.read(parent);
        }catch (PathNotFoundException ex) {
            forcePut(ctx, parent, new LinkedHashMap<>());
        }
        ctx.put(parent, child, value);
    }

}
