/*
 * Works out which items a sale org may sell for a given sale channel and order channel. It
 * collects the items of matching enabled ocdbd_salecontrol schemes into one id filter, keeping
 * null distinct from an empty item set.
 */
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Items a sale org may sell to channels, by the sale control schemes (ocdbd_salecontrol).
 */
public class ItemNSaleControlUtil {

    /**
     * Filters on the items of the applying schemes (enabled, of the sale org, and whose sale channel and
     * order channel are each empty or the given one): a mutable list holding id in the union of their
     * items; null when no scheme applies.
     */
    public static List<QFilter> getItemFilterBySaleChannel(long saleOrgId, long saleChannelId, long orderChannelId) {
        QFilter filter = new QFilter("enable", QFilter.equals, Boolean.TRUE);
        filter.and("saleorg", QFilter.equals, saleOrgId);
        DynamicObject[] schemes = BusinessDataServiceHelper.load("ocdbd_salecontrol", "id,salechannel,orderchannel,items", filter.toArray());
        Set<Long> itemIds = new LinkedHashSet<Long>();
        boolean applies = false;
        for (DynamicObject scheme : schemes) {
            long schemeSaleChannelId = scheme.getLong("salechannel");
            long schemeOrderChannelId = scheme.getLong("orderchannel");
            // A scheme channel of 0 matches any channel. Example: scheme A (both 0, items 3001 and
            // 3002), scheme B (sale channel 1002, item 3003) and scheme C (sale channel 1003),
            // called with sale channel 1002, give id in {3001, 3002, 3003}; C is skipped.
            if ((schemeSaleChannelId != 0 && schemeSaleChannelId != saleChannelId)
                    || (schemeOrderChannelId != 0 && schemeOrderChannelId != orderChannelId)) {
                continue;
            }
            // A matching scheme with no items still counts, so the result is then id in an empty
            // set, not null.
            applies = true;
            for (DynamicObject item : scheme.getDynamicObjectCollection("items")) {
                itemIds.add(item.getLong("fbasedataid"));
            }
        }
        if (!applies) {
            return null;
        }
        List<QFilter> filters = new ArrayList<QFilter>(2);
        filters.add(new QFilter("id", QFilter.in, itemIds));
        return filters;
    }
}
