/*
 * Defines a contract for building a DashboardWidget from a JSONObject.
 */
package com.syvilin.cloud.warehouse.factory;

import com.syvilin.cloud.warehouse.DashboardWidget;

import org.json.JSONObject;
import org.springframework.stereotype.Service;

@Service
public interface DashboardWidgetFactory {
    /**
     * Callers must handle or propagate the checked Exception this may throw.
     */
    DashboardWidget getDashboardWidget(JSONObject jsonObject) throws Exception;
}
