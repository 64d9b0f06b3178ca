// Stands in for the host platform's OrgUnitServiceHelper; holds only the members this project calls.
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
    /** The org's company (id, number, name) from bos_org.company; empty when it has none. */
    public static Map<String, Object> getCompanyByOrg(Long orgId, boolean includeSelf, boolean checkCompany) {
        // includeSelf and checkCompany are never read here, unlike the platform, which uses both.
        Map<String, Object> company = new HashMap<>();
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "company.id,company.number,company.name", new QFilter("id", QFilter.equals, orgId).toArray());
        if (org != null && org.getLong("company.id") != 0L) {
            company.put("id", org.getLong("company.id"));
            company.put("number", org.getString("company.number"));
            company.put("name", org.getString("company.name"));
        }
        return company;
    }
}
