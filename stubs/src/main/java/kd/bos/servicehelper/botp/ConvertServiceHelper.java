// Stands in for the host platform's ConvertServiceHelper; holds only the members this project calls.
package kd.bos.servicehelper.botp;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Pushes source bill rows into unsaved target bills by a rule file botp/&lt;ruleId&gt;.json: the
 * source condition, then the header field pairs and one target entry row per selected row. The
 * target bill and its rows get their keys when they are created.
 */
public class ConvertServiceHelper {
    public static ConvertOperationResult push(PushArgs args) {
        JSONObject rule = readRule(args.getRuleId());
        ConvertOperationResult result = new ConvertOperationResult();
        Map<String, List<ListSelectedRow>> rowsByBill = new LinkedHashMap<>();
        for (ListSelectedRow row : args.getSelectedRows())
            rowsByBill.computeIfAbsent(String.valueOf(row.getPrimaryKeyValue()), k -> new java.util.ArrayList<>()).add(row);

        for (Map.Entry<String, List<ListSelectedRow>> bill : rowsByBill.entrySet()) {
            DynamicObject source = BusinessDataServiceHelper.loadSingle(bill.getKey(), rule.getString("sourceEntity"));
            boolean pass = true;
            for (Object condition : rule.getJSONArray("condition")) {
                JSONArray c = (JSONArray) condition;
                pass = pass && new QFilter(c.getString(0), c.getString(1), c.get(2)).test(source);
            }
            if (!pass) {
                result.getBillReports().add(new SourceBillReport(String.format("%s：不满足转换规则的条件（%s）。",
                        source.getString("billno"), rule.getString("conditionText"))));
                continue;
            }
            result.getBillReports().add(new SourceBillReport(null));
            DynamicObject target = BusinessDataServiceHelper.newDynamicObject(rule.getString("targetEntity"));
            JSONObject headFields = rule.getJSONObject("headFields");
            for (String field : headFields.keySet())
                target.set(field, value(source, null, null, headFields.getString(field)));
            DynamicObjectCollection targetRows = target.getDynamicObjectCollection(rule.getString("targetEntry"));
            JSONObject entryFields = rule.getJSONObject("entryFields");
            for (ListSelectedRow row : bill.getValue()) {
                DynamicObject entry = find(source.getDynamicObjectCollection(row.getEntryEntityKey()), row.getEntryPrimaryKeyValue());
                DynamicObject subEntry = row.getSubEntryEntityKey() == null ? null
                        : find(entry.getDynamicObjectCollection(row.getSubEntryEntityKey()), row.getSubEntryPrimaryKeyValue());
                DynamicObject targetRow = targetRows.addNew();
                for (String field : entryFields.keySet())
                    targetRow.set(field, value(source, entry, subEntry, entryFields.getString(field)));
            }
            DataStore.get().assignKeys(target);
            result.getTargets().add(target);
        }
        return result;
    }

    private static DynamicObject find(DynamicObjectCollection rows, Object pk) {
        return rows.stream().filter(r -> String.valueOf(r.getPkValue()).equals(String.valueOf(pk))).findFirst().orElse(null);
    }

    /** "=x" is the literal x, "@entity" the source entity, "entry.f" a field of the selected entry row, "entry.sub.f" of its sub row. */
    private static Object value(DynamicObject source, DynamicObject entry, DynamicObject subEntry, String path) {
        if (path.startsWith("="))
            return path.substring(1);
        if ("@entity".equals(path))
            return source.getDataEntityType().getName();
        String[] parts = path.split("\\.");
        DynamicObject from = parts.length == 1 ? source : parts.length == 2 ? entry : subEntry;
        return from.get(parts[parts.length - 1]);
    }

    private static JSONObject readRule(String ruleId) {
        // Rules come from a JSON resource on the class path here, whereas the platform reads
        // conversion rules from its own rule metadata.
        try (InputStream in = ConvertServiceHelper.class.getClassLoader().getResourceAsStream("botp/" + ruleId + ".json")) {
            if (in == null)
                throw new IllegalArgumentException("no conversion rule " + ruleId);
            return JSON.parseObject(in, JSONObject.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
