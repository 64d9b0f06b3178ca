/*
 * Builds a warehouse filter for a channel: owner channel, enabled, and each named flag field true.
 * Both getDefaultReturnWarehouse and ChannelHelper funnel into getDefaultWarehouse, which loads
 * the matching ococic_warehouse rows and returns the first key.
 */
package kd.occ.ocbase.business.helper.returnorder;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Default warehouses of a channel for returns and other purposes.
 */
public class ReturnOrderBusinessHelper {

    /**
     * Key of the channel's default return warehouse (flag isreturn); 0 when none.
     */
    public static long getDefaultReturnWarehouse(long channelId) {
        return getDefaultWarehouse(channelId, "isreturn");
    }

    /**
     * Key of the first enabled warehouse of the channel whose flag fields are all true; 0 when none.
     */
    public static long getDefaultWarehouse(long channelId, String... flagFields) {
        QFilter filter = new QFilter("ownerchannelid", QFilter.equals, channelId);
        filter.and("enable", QFilter.equals, Boolean.TRUE);
        // With no flag fields the loop adds nothing, and any enabled warehouse of the channel
        // qualifies.
        for (String flagField : flagFields) {
            filter.and(flagField, QFilter.equals, Boolean.TRUE);
        }
        DynamicObject[] warehouses = BusinessDataServiceHelper.load("ococic_warehouse", "id", filter.toArray());
        // Which row comes first depends on the load's own order, since no sort is given.
        return warehouses.length == 0 ? 0L : warehouses[0].getLong("id");
    }
}
