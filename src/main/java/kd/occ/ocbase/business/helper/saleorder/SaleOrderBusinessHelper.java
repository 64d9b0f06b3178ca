/*
 * Supplies what is needed to convert bill amounts between currencies. getAccountingSysbase gives
 * an org's exchange rate table and base currency, whose keys fit the table and currency arguments
 * of getExchangeRate. getExchangeRate then picks the rate in force on a date.
 */
package kd.occ.ocbase.business.helper.saleorder;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Accounting system and exchange rates used when pricing a bill.
 */
public class SaleOrderBusinessHelper {

    /**
     * Row of the org's accounting system with its exchange rate table and base currency (keys); null when none.
     */
    public static DynamicObject getAccountingSysbase(long orgId) {
        QFilter filter = new QFilter("baseacctorg", QFilter.equals, orgId);
        return QueryServiceHelper.queryOne("bd_accountingsysbase", "exratetable,basecurrrency", filter.toArray());
    }

    /**
     * Rate from the source to the destination currency in the table, effective at the date (today when
     * null): ONE for the same currency, else the rate with the latest effective date not after it; null when none.
     */
    public static BigDecimal getExchangeRate(long srcCurrencyId, long destCurrencyId, long exRateTableId, Date date) {
        if (srcCurrencyId == destCurrencyId) {
            return BigDecimal.ONE;
        }
        // A null date means the current instant, time of day included, so a rate stamped later
        // than now is not yet in force.
        Date rateDate = date == null ? new Date() : date;
        QFilter filter = new QFilter("exratetable", QFilter.equals, exRateTableId);
        filter.and("orgcur", QFilter.equals, srcCurrencyId);
        filter.and("cur", QFilter.equals, destCurrencyId);
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate", "excval,effectdate", filter.toArray());
        BigDecimal rate = null;
        Date rateEffectDate = null;
        // Example: rows effective on day 10, day 20 and day 30, with the date on day 25, give the
        // day-20 rate. Rows without a date or after the date are skipped, and when no row is left
        // the result is null.
        for (DynamicObject row : rates) {
            Date effectDate = row.getDate("effectdate");
            if (effectDate == null || effectDate.after(rateDate)) {
                continue;
            }
            // Strict after() keeps the first of several rows that share the same effective date.
            if (rateEffectDate == null || effectDate.after(rateEffectDate)) {
                rate = row.getBigDecimal("excval");
                rateEffectDate = effectDate;
            }
        }
        return rate;
    }
}
