// Stands in for the host platform's OpenStyle; holds only the members this project calls.
package kd.bos.form;

/**
 * The platform's OpenStyle keeps the show type so the client opens the form in that style,
 * floating for example; this stub drops it.
 */
public class OpenStyle {
    /** The stand-in logs every form it shows the same way, whatever its show type. */
    public void setShowType(ShowType showType) {
    }
}
