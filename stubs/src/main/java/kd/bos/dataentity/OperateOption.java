// Stand-in of the host platform's API (not the real platform): an operation's option variables.
package kd.bos.dataentity;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class OperateOption implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Map<String, String> variables = new LinkedHashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public String getVariableValue(String name) {
        if (!variables.containsKey(name)) {
            throw new IllegalArgumentException("no option variable " + name);
        }
        return variables.get(name);
    }

    public String getVariableValue(String name, String defaultValue) {
        return variables.getOrDefault(name, defaultValue);
    }

    public boolean containsVariable(String name) {
        return variables.containsKey(name);
    }
}
