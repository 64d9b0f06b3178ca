/*
 * Finds the channel tied to the logged-in user by loading that user's ocdbd_channeluser rows and
 * reading the channel of the first row the load returns.
 */
package kd.occ.ocbase.business.b2b;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Channel of the user logged in.
 */
public class B2BUserHelper {

    /**
     * Channel of the current user's ocdbd_channeluser row with the smallest key; 0 when the user has none.
     */
    public static long getLoginChannelId() {
        QFilter filter = new QFilter("user", QFilter.equals, RequestContext.get().getCurrUserId());
        DynamicObject[] rows = BusinessDataServiceHelper.load("ocdbd_channeluser", "id,channel", filter.toArray());
        // 0 stands for no channel; a user with several rows still gets only the first row's
        // channel.
        if (rows.length == 0) {
            return 0L;
        }
        return rows[0].getLong("channel");
    }
}
