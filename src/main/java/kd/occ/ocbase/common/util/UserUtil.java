/*
 * Loads the whole bos_user record of the user in the current RequestContext, anew on each call.
 */
package kd.occ.ocbase.common.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The current user.
 */
public class UserUtil {

    /**
     * The current user's bos_user record.
     */
    public static DynamicObject getUserInfo() {
        return BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user");
    }
}
