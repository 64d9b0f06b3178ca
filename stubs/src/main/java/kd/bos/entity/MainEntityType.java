// Stands in for the host platform's MainEntityType; holds only the members this project calls.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The type of an entity or page; a page also names its plug-ins, operations and buttons.
 */
public class MainEntityType extends DynamicObjectType {
    private final List<String> plugins = new ArrayList<>();
    private final List<String> operations = new ArrayList<>();
    private final List<String> buttons = new ArrayList<>();

    public MainEntityType(String name) {
        super(name);
    }

    public List<String> getPlugins() {
        return plugins;
    }

    public List<String> getOperations() {
        return operations;
    }

    public List<String> getButtons() {
        return buttons;
    }
}
