/*
 * Reads the current user's ocdbd_channeluser rows and exposes their channels either as a list or
 * as an id filter; each call queries again.
 */
package kd.occ.ocbase.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Channels the current user is authorized for (ocdbd_channeluser).
 */
public class CUserHelper {

    /**
     * Keys of the channels of all the current user's rows, in a new list the caller may change.
     */
    public static List<Long> getAuthorizedChannelIdList() {
        QFilter filter = new QFilter("user", QFilter.equals, RequestContext.get().getCurrUserId());
        DynamicObjectCollection rows = QueryServiceHelper.query("ocdbd_channeluser", "channel", filter.toArray());
        // A user linked to the same channel twice gets it twice, and a user with no rows gets an
        // empty list.
        List<Long> channelIds = new ArrayList<Long>(rows.size());
        for (DynamicObject row : rows) {
            channelIds.add(row.getLong("channel"));
        }
        return channelIds;
    }

    /**
     * Filter on id for the authorized channels.
     */
    public static QFilter getAuthorizedChannelFilter() {
        // The filter compares the record's own id, so it fits queries on channel records, not on
        // rows that merely reference a channel.
        return new QFilter("id", QFilter.in, getAuthorizedChannelIdList());
    }
}
