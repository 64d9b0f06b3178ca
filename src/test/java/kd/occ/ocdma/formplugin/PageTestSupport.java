package kd.occ.ocdma.formplugin;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;

/**
 * Opens pages through the host stand-in as the console does, on the tests' own data file, with
 * user 1 logged in from a plain browser.
 */
public abstract class PageTestSupport {
    protected FormView parent;

    @BeforeEach
    void loadData() {
        DataStore.load("src/test/resources/testdata.json");
        RequestContext.login(1L, "Mozilla/5.0");
        parent = new FormView();
    }

    /** Opens a page; params are key=value custom parameters such as billid=5001. */
    protected FormView open(String formId, OperationStatus status, String... params) {
        Map<String, Object> customParams = new HashMap<>();
        for (String param : params)
            customParams.put(param.split("=")[0], param.split("=")[1]);
        return FormView.open(formId, status, customParams, parent);
    }

    /** The stored record, as saved. */
    protected static DynamicObject stored(String entity, Object pk) {
        return DataStore.get().load(entity, Long.parseLong(String.valueOf(pk)));
    }

    /** The last line the page showed. */
    protected static String lastLog(FormView page) {
        return page.getLog().isEmpty() ? null : page.getLog().get(page.getLog().size() - 1);
    }
}
