// Stands in for the host platform's Control; holds only the members this project calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.plugin.AbstractMobFormPlugin;

/**
 * A control of a page: a button, an operation, a field or an entry grid. Clicks reach the
 * plug-ins registered for it.
 */
public class Control {
    private final String key;
    private final List<AbstractMobFormPlugin> clickListeners = new ArrayList<>();

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void addClickListener(AbstractMobFormPlugin plugin) {
        clickListeners.add(plugin);
    }

    public List<AbstractMobFormPlugin> getClickListeners() {
        return clickListeners;
    }
}
