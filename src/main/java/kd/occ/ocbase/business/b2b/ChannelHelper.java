package kd.occ.ocbase.business.b2b;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Channel look-ups: default warehouses of a channel.
 */
public class ChannelHelper {

    /**
     * Key of the first enabled warehouse of the channel that has every flag asked for (true arguments); 0 when none.
     */
    public static long getChannelDefaultDeliveryStockId(long channelId, boolean isReceive, boolean isDelivery, boolean isReturn) {
        QFilter filter = new QFilter("ownerchannelid", QFilter.equals, channelId);
        filter.and("enable", QFilter.equals, Boolean.TRUE);
        if (isReceive) {
            filter.and("isreceive", QFilter.equals, Boolean.TRUE);
        }
        if (isDelivery) {
            filter.and("isdelivery", QFilter.equals, Boolean.TRUE);
        }
        if (isReturn) {
            filter.and("isreturn", QFilter.equals, Boolean.TRUE);
        }
        DynamicObject[] warehouses = BusinessDataServiceHelper.load("ococic_warehouse", "id", filter.toArray());
        return warehouses.length == 0 ? 0L : warehouses[0].getLong("id");
    }
}
