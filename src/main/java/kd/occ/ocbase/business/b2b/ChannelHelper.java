/*
 * Turns three boolean warehouse purposes into the flag field names that
 * ReturnOrderBusinessHelper.getDefaultWarehouse filters on, and returns that method's result
 * unchanged.
 */
package kd.occ.ocbase.business.b2b;

import java.util.ArrayList;
import java.util.List;

import kd.occ.ocbase.business.helper.returnorder.ReturnOrderBusinessHelper;

/**
 * Channel look-ups: default warehouses of a channel.
 */
public class ChannelHelper {

    /**
     * Key of the first enabled warehouse of the channel that has every flag asked for (true arguments); 0 when none.
     */
    public static long getChannelDefaultDeliveryStockId(long channelId, boolean isReceive, boolean isDelivery, boolean isReturn) {
        // Each true argument adds one field, and all of them must hold. For example, isReceive and
        // isReturn give {isreceive, isreturn}. All false gives no flags, so any enabled warehouse
        // of the channel qualifies.
        List<String> flagFields = new ArrayList<>();
        if (isReceive) {
            flagFields.add("isreceive");
        }
        if (isDelivery) {
            flagFields.add("isdelivery");
        }
        if (isReturn) {
            flagFields.add("isreturn");
        }
        return ReturnOrderBusinessHelper.getDefaultWarehouse(channelId, flagFields.toArray(new String[0]));
    }
}
