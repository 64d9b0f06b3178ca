/*
 * Converts a quantity from one unit to another for a material. calculateDestQty handles the
 * trivial cases, then asks getConversion for a bd_measureunitconv row in the forward direction
 * and, failing that, in the reverse direction. divide then produces the scaled quotient. A call
 * can query twice, and nothing is cached between calls.
 */
package kd.occ.ocbase.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Converts quantities between units by the material's conversion rates (bd_measureunitconv).
 */
public class UnitConvertHelper {

    private static final String CONV_FIELDS = "numerator,denominator";

    /**
     * Quantity in the destination unit: ZERO when qty is null or the destination unit is 0, qty when
     * both units are the same, else by the material's conversion row src->dest (qty*num/den) or
     * dest->src (qty*den/num); ZERO when the material has neither.
     */
    public static BigDecimal calculateDestQty(BigDecimal qty, long materialId, long srcUnitId, long destUnitId) {
        if (qty == null || destUnitId == 0) {
            return BigDecimal.ZERO;
        }
        if (srcUnitId == destUnitId) {
            return qty;
        }
        // Forward row: 1 src = numerator/denominator dest, so 3 src with numerator 12 and
        // denominator 1 gives 36.
        DynamicObject conv = getConversion(materialId, srcUnitId, destUnitId);
        if (conv != null) {
            return divide(qty.multiply(conv.getBigDecimal("numerator")), conv.getBigDecimal("denominator"));
        }
        // Reverse row: 1 dest = numerator/denominator src, so the ratio is inverted; 24 src with
        // numerator 12 and denominator 1 gives 24*1/12 = 2.
        conv = getConversion(materialId, destUnitId, srcUnitId);
        if (conv != null) {
            return divide(qty.multiply(conv.getBigDecimal("denominator")), conv.getBigDecimal("numerator"));
        }
        return BigDecimal.ZERO;
    }

    // Conversion row of the material: 1 unitId = numerator/denominator desUnitId.
    private static DynamicObject getConversion(long materialId, long unitId, long desUnitId) {
        QFilter filter = new QFilter("material", QFilter.equals, materialId);
        filter.and("measureunit", QFilter.equals, unitId);
        filter.and("desmuid", QFilter.equals, desUnitId);
        return QueryServiceHelper.queryOne("bd_measureunitconv", CONV_FIELDS, filter.toArray());
    }

    // Quotient to 10 decimals, without trailing zeros (30 stays 30, 6.0 becomes 6).
    private static BigDecimal divide(BigDecimal dividend, BigDecimal divisor) {
        // HALF_UP at scale 10 turns 1/3 into 0.3333333333. Stripping zeros can leave a negative
        // scale (30 becomes 3E+1), which the next line resets to 0.
        BigDecimal result = dividend.divide(divisor, 10, RoundingMode.HALF_UP).stripTrailingZeros();
        return result.scale() < 0 ? result.setScale(0) : result;
    }
}
