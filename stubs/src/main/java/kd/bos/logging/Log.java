// Stands in for the host platform's Log; holds only the members this project calls.
package kd.bos.logging;

/**
 * Declares no methods, unlike the platform's Log, which has logging methods such as info and
 * error.
 */
public interface Log {
}
