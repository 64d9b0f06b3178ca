// Stands in for the host platform's BeforeF7SelectListener; holds only the members this project calls.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent e);
}
