// Stands in for the host platform's RowClickEventListener; holds only the members this project calls.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    void entryRowClick(RowClickEvent e);
}
