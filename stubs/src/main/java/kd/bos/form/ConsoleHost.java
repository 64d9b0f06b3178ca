// Stand-in of the host platform's client: a console that opens pages and drives them with a user's commands.
package kd.bos.form;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Reads one command a line from standard input and prints the page after each: its header
 * fields, its rows and the new lines of its log. The data file is the first argument.
 */
public class ConsoleHost {
    private final FormView parent = new FormView();
    private final PrintStream out;
    private FormView page;
    private int printedLog;

    private ConsoleHost(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        DataStore.load(args.length > 0 ? args[0] : "stubs/data/sample.json");
        ConsoleHost host = new ConsoleHost(new PrintStream(System.out, true, "UTF-8"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            host.out.println("> " + line);
            try {
                host.run(line.split("\\s+"));
            } catch (RuntimeException e) {
                host.out.println("error: " + e);
            }
            host.print();
        }
    }

    private void run(String[] words) throws UnsupportedEncodingException {
        switch (words[0]) {
            case "login":
                RequestContext.login(Long.parseLong(words[1]), String.join(" ", Arrays.copyOfRange(words, 2, words.length)));
                return;
            case "parent":
                String[] pair = words[1].split("=", 2);
                parent.getPageCache().put(pair[0], pair[1]);
                return;
            case "open":
                Map<String, Object> params = new HashMap<>();
                for (int i = 3; i < words.length; i++)
                    params.put(words[i].split("=", 2)[0], words[i].split("=", 2)[1]);
                // Clearing page before FormView.open means that if opening throws, later page
                // commands fail with "open a page first" rather than reaching the old page;
                // printedLog restarts at 0 because the new page's log begins again from its first
                // line.
                page = null;
                printedLog = 0;
                page = FormView.open(words[1], OperationStatus.valueOf(words[2].toUpperCase()), params, parent);
                return;
            case "db":
                for (DynamicObject obj : DataStore.get().find(words[1], null))
                    if (words.length < 3 || words[2].equals(String.valueOf(obj.getPkValue())))
                        out.println(DataStore.toJson(obj).toJSONString());
                return;
            default:
                runOnPage(words);
        }
    }

    private void runOnPage(String[] words) {
        if (page == null)
            throw new IllegalStateException("open a page first");
        switch (words[0]) {
            case "set":
                // A value written as "-" is set as null, and a command without a row number passes
                // -1 as the row.
                page.setValue(words[1], "-".equals(words[2]) ? null : words[2], words.length > 3 ? Integer.parseInt(words[3]) : -1);
                break;
            case "f7":
                page.f7(words[1], words.length > 2 ? Integer.parseInt(words[2]) : -1);
                break;
            case "click":
                page.click(words[1]);
                break;
            case "row":
                page.rowClick(words[1], Integer.parseInt(words[2]));
                break;
            case "delrow":
                page.deleteRow(words[1], Integer.parseInt(words[2]));
                break;
            case "close":
                String json = String.join(" ", Arrays.copyOfRange(words, 1, words.length));
                page.closeForm(json.isEmpty() || "-".equals(json) ? null : json);
                break;
            case "confirm":
                page.answerConfirm("yes".equalsIgnoreCase(words[1]));
                break;
            case "scan":
                page.scan("app".equalsIgnoreCase(words[1]), words[2]);
                break;
            default:
                throw new IllegalArgumentException("unknown command " + words[0]);
        }
    }

    /** Prints the header fields that hold a value, the rows, and the log lines not printed yet. */
    private void print() {
        if (page == null || page.getModel() == null)
            return;
        DynamicObject data = page.getModel().getDataEntity();
        out.println("page " + page.getEntityId() + " [" + page.getStatus() + "]: " + values(data));
        for (DynamicProperty property : data.getDataEntityType().getProperties()) {
            if (property.getKind() != DynamicProperty.Kind.ENTRY)
                continue;
            DynamicObjectCollection rows = data.getDynamicObjectCollection(property.getName());
            int current = page.getModel().getEntryCurrentRowIndex(property.getName());
            for (int i = 0; i < rows.size(); i++)
                out.println((i == current ? " *" : "  ") + property.getName() + "[" + i + "]: " + values(rows.get(i)));
        }
        // printedLog counts the log lines already shown, so each command prints only the lines its
        // own run added; it is reset only when a page is opened.
        for (; printedLog < page.getLog().size(); printedLog++)
            out.println("  | " + page.getLog().get(printedLog));
    }

    private static String values(DynamicObject obj) {
        StringBuilder text = new StringBuilder();
        for (DynamicProperty property : obj.getDataEntityType().getProperties()) {
            if (property.isCollection())
                continue;
            Object value = obj.get(property.getName());
            if (property.isEmpty(value))
                continue;
            text.append(property.getName()).append('=');
            text.append(value instanceof DynamicObject ? FormView.describe((DynamicObject) value) : property.normalize(value)).append("  ");
        }
        return text.toString().trim();
    }
}
