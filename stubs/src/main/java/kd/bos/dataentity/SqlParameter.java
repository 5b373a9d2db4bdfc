// Stand-in of the host platform's API (not the real platform): a named, typed SQL parameter; DB
// binds its value by position.
package kd.bos.dataentity;

public class SqlParameter {
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
