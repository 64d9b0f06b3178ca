/*
 * Looks up serial records in ococic_snmainfile by their numbers within one channel, optionally in
 * one status, and returns them as fastjson objects. Both public look-ups build the same base
 * filter in getSerialFilter and add the status when given. They hand the filter to getSerialData,
 * which loads the records and flattens each one, with fields of its item, into one JSON object.
 */
package kd.occ.ocbase.common.helper;

import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Serial number look-ups (ococic_snmainfile) by number, holding channel and status.
 */
public class CSerialHelper {

    /**
     * Serials with these numbers held by the channel, as {"data": [...]}.
     */
    public static JSONObject getSerialDataByNumber(List<String> numbers, long channelId) {
        return getSerialData(getSerialFilter(numbers, channelId));
    }

    /**
     * Serials with these numbers held by the channel in that status, as {"data": [...]}.
     */
    public static JSONObject getSerialDataByNumber(List<String> numbers, long channelId, String snStatus) {
        // getSerialFilter returns a new filter on each call, so adding the status here affects no
        // other look-up.
        QFilter filter = getSerialFilter(numbers, channelId);
        filter.and("snstatus", QFilter.equals, snStatus);
        return getSerialData(filter);
    }

    /**
     * Serials found by scanned numbers: the same look-up as getSerialDataByNumber with a status.
     */
    public static JSONObject getSerialDataByScanNumber(List<String> numbers, long channelId, String snStatus) {
        return getSerialDataByNumber(numbers, channelId, snStatus);
    }

    private static QFilter getSerialFilter(List<String> numbers, long channelId) {
        // A number held by another channel is not found at all, so the result cannot tell a
        // foreign serial from an unknown one.
        QFilter filter = new QFilter("number", QFilter.in, numbers);
        filter.and("channelid", QFilter.equals, channelId);
        return filter;
    }

    // One JSON object per serial with its item's serial flag and sale (order) unit and its stock dimensions.
    private static JSONObject getSerialData(QFilter filter) {
        DynamicObject[] serials = BusinessDataServiceHelper.load("ococic_snmainfile", "id,number,itemid", filter.toArray());
        // The array keeps the load's order, and an empty result still yields {"data": []}.
        JSONArray data = new JSONArray();
        for (DynamicObject serial : serials) {
            // The item reference may be null, so the two item-based fields fall back to false and
            // 0 instead of failing.
            DynamicObject item = serial.getDynamicObject("itemid");
            JSONObject json = new JSONObject();
            // enableserial and retailunit come from the item; every other field is read from the
            // serial record itself.
            json.put("enableserial", item != null && item.getBoolean("enableserial"));
            json.put("serialno", serial.getString("number"));
            json.put("serialid", serial.getLong("id"));
            json.put("itemid", serial.getLong("itemid"));
            json.put("auxptyid", serial.getLong("auxptyid"));
            json.put("lotnum", serial.getString("lotnum"));
            json.put("channelstockid", serial.getLong("channelstockid"));
            json.put("channellocationid", serial.getLong("channellocationid"));
            json.put("retailunit", item == null ? 0L : item.getLong("orderunit"));
            json.put("channelstockstatusid", serial.getLong("channelstockstatusid"));
            json.put("channelstocktypeid", serial.getLong("channelstocktypeid"));
            json.put("keepertype", serial.getString("keepertype"));
            json.put("keeperid", serial.getLong("keeperid"));
            json.put("ownertype", serial.getString("ownertype"));
            json.put("ownerid", serial.getLong("ownerid"));
            json.put("productdate", serial.getDate("productdate"));
            json.put("effectivedate", serial.getDate("effectivedate"));
            json.put("projectid", serial.getLong("projectid"));
            json.put("snstatus", serial.getString("snstatus"));
            data.add(json);
        }
        // Wrapping the array under "data" gives every caller the same shape, whichever overload it
        // used.
        JSONObject result = new JSONObject();
        result.put("data", data);
        return result;
    }
}
