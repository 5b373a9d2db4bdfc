// Stand-in of the host platform's API (not the real platform): a validation message's level.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error
}
