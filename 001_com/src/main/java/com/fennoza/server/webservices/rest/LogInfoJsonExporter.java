/*
 * Exports the same column definitions as the CSV parent, but as Java maps or as an org.json array
 * instead of CSV text. Both methods walk each entry and each definition in order, read the value
 * by the definition's key and render it with String.valueOf, using "" for null; formatters are not
 * applied. A column whose key equals "primary_key" and whose value parses as an int is replaced by
 * SystemEvent.getType of that number, while a non-numeric value stays as it is.
 */
package com.fennoza.server.webservices.rest;

import com.fennoza.protocol.xml.commands.SystemEvent;
import com.fennoza.utils.logger.LogInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogInfoJsonExporter extends LogInfoCsvExporter {

    public LogInfoJsonExporter(LogInfoColumnDefinition... columnDefinitions) {
        super(columnDefinitions);
    }

    /**
     * Returns {"rows": [[{"column": name, "value": text}, ...], ...]}, one inner list per entry
     * with one map per definition, so duplicate column names are kept as separate maps.
     */
    public <T extends LogInfo> Map<String, List<List<Map>>> toLists(List<T> entries) {
        final List<List<Map>> rows = new ArrayList<List<Map>>();
        for (LogInfo aEntry : entries) {
            final List<Map> row = new ArrayList<Map>(m_columnDefinitions.length);
            for (int k = 0; k < m_columnDefinitions.length; k++) {
                LogInfoColumnDefinition definition = m_columnDefinitions[k];
                Object value = aEntry.getParameter(definition.m_logInfoKey);
                if (definition.m_logInfoKey.equals("primary_key") && value != null) {
                    try {
                        value = SystemEvent.getType(Integer.parseInt((String) value));
                    } catch (NumberFormatException e) {
                        // not numeric: keep the raw value
                    }
                }
                Map<String, String> entry = new HashMap<String, String>();
                entry.put("column", definition.m_outputColumnName);
                entry.put("value", value == null ? "" : String.valueOf(value));
                row.add(entry);
            }
            rows.add(row);
        }
	return new HashMap<String, List<List<Map>>>() {
            {put("rows", rows);}
        };
    }

    public <T extends LogInfo> JSONArray toJson(List<T> infos) {
        final JSONArray outputJson = new JSONArray();
        for (LogInfo info : infos) {
            JSONObject json = new JSONObject();
            LogInfoColumnDefinition[] definitions;
            int j = (definitions = this.m_columnDefinitions).length;
            for (int i = 0; i < j; i++) {
                LogInfoColumnDefinition definition = definitions[i];
                Object value = info.getParameter(definition.m_logInfoKey);
                if (definition.m_logInfoKey.equals("primary_key") && value != null) {
                    try {
                        value = SystemEvent.getType(Integer.parseInt((String) value));
                    } catch (NumberFormatException e) {
                        // not numeric: keep the raw value
                    }
                }
                // When two definitions share an output name, the later definition's value replaces
                // the earlier one in this object.
                json.put(definition.m_outputColumnName,
                        value == null ? "" : String.valueOf(value));
            }
            outputJson.put(json);
        }
        return outputJson;
    }

}
