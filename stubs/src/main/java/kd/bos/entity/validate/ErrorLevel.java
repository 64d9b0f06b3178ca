// Stands in for the host platform's ErrorLevel; holds only the members this project calls.
package kd.bos.entity.validate;

public enum ErrorLevel {
    FatalError, Error, Warning
}
