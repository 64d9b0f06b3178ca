/*
 * Adds QFilters to a picker's BeforeF7SelectEvent, ignoring null input, and makes a filter that
 * matches nothing.
 */
package kd.occ.ocbase.common.util;

import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;

/**
 * Filters for F7 pickers.
 */
public class F7Utils {

    /**
     * Adds the filter to the picker; a null filter adds nothing.
     */
    public static void addF7Filter(BeforeF7SelectEvent event, QFilter filter) {
        if (filter != null) {
            event.addCustomQFilter(filter);
        }
    }

    /**
     * Adds each filter of the list to the picker; a null list adds nothing.
     */
    public static void addF7Filter(BeforeF7SelectEvent event, List<QFilter> filters) {
        if (filters != null) {
            // Elements are added as they are, so a null element inside the list is handed to the
            // event.
            for (QFilter filter : filters) {
                event.addCustomQFilter(filter);
            }
        }
    }

    /**
     * A filter no record passes (no record has key 0).
     */
    public static QFilter getEveFalseFilter() {
        return new QFilter("id", QFilter.equals, 0L);
    }
}
