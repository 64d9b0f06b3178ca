/*
 * Base for page tests. Subclasses fix the form key and entry key, and loadData resets data and
 * login before each test. open creates a page under a fresh parent view. The static helpers read
 * models, pickers, stored records and the log in forms easy to assert.
 */
package kd.occ.ocdma.formplugin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormView;

/**
 * Opens one page through the host stand-in as the console does, on the data file the start
 * command loads, with user 1 logged in from a plain browser; the helpers the page tests share.
 */
public abstract class PageTestSupport {
    private final String formId;
    private final String entry;
    /**
     * The opener of every page; tests put values such as channelId in its page cache before
     * opening.
     */
    protected FormView parent;

    protected PageTestSupport(String formId, String entry) {
        this.formId = formId;
        this.entry = entry;
    }

    @BeforeEach
    void loadData() {
        // Reloading before each test keeps what one test saves or sets from reaching the next.
        DataStore.load("stubs/data/sample.json");
        RequestContext.login(1L, "Mozilla/5.0");
        parent = new FormView();
    }

    /** Opens the page; params are key=value custom parameters such as billid=5001. */
    protected FormView open(OperationStatus status, String... params) {
        Map<String, Object> customParams = new HashMap<>();
        // Values stay strings, so billid=5003 passes "5003". A param without "=" throws
        // ArrayIndexOutOfBoundsException, and text after a second "=" is dropped.
        for (String param : params)
            customParams.put(param.split("=")[0], param.split("=")[1]);
        return FormView.open(formId, status, customParams, parent);
    }

    protected FormView addNew(String... params) {
        return open(OperationStatus.ADDNEW, params);
    }

    /** Picks items, a JSON array of keys, through the item picker. */
    protected static FormView pick(FormView page, String ids) {
        // The ids go through closeForm as the data the picker returns.
        page.click("btnselectitem");
        page.closeForm(ids);
        return page;
    }

    protected DynamicObjectCollection rows(FormView page) {
        return page.getModel().getEntryEntity(entry);
    }

    protected DynamicObject row(FormView page, int i) {
        return rows(page).get(i);
    }

    protected static Object v(FormView page, String key) {
        return page.getModel().getValue(key);
    }

    protected static Object v(FormView page, String key, int row) {
        return page.getModel().getValue(key, row);
    }

    /** Key of a reference, 0 when empty. */
    protected static long key(Object ref) {
        // The key must be a Long; any other key type fails the cast.
        return ref == null ? 0L : (Long) ((DynamicObject) ref).getPkValue();
    }

    /** A number in its plain form: "2" for 2.00. */
    protected static String dec(Object number) {
        // 2.00 gives "2" and 24.0 gives "24". 30 becomes 3E+1 after stripping, yet toPlainString
        // still gives "30".
        return ((BigDecimal) number).stripTrailingZeros().toPlainString();
    }

    /** Keys of the candidates a picker lists. */
    protected static String f7(FormView page, String key, int row) {
        // Tests pass row -1 for header fields; the list's toString gives text such as "[1000,
        // 1001]".
        return page.f7(key, row).stream().map(DynamicObject::getPkValue).collect(Collectors.toList()).toString();
    }

    /** The stored record, as saved. */
    protected static DynamicObject stored(String entity, Object pk) {
        // The key goes through String, so an int, a Long or a String key all parse: 5003 works as
        // well as 5003L.
        return DataStore.get().load(entity, Long.parseLong(String.valueOf(pk)));
    }

    /** Changes a stored record in place. */
    protected static void set(String entity, long pk, String field, Object value) {
        // Later loads read the changed record, so a test can put stored data into a state before
        // it opens the page.
        DataStore.get().getStored(entity, pk).set(field, value);
    }

    protected static int count(String entity) {
        // A null filter counts every stored record of the entity.
        return DataStore.get().find(entity, null).size();
    }

    /** The last line the page showed. */
    protected static String lastLog(FormView page) {
        return page.getLog().isEmpty() ? null : page.getLog().get(page.getLog().size() - 1);
    }
}
