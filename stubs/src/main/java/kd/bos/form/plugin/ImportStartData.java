// Stand-in of the host platform's API (not the real platform): how an import starts.
package kd.bos.form.plugin;

public class ImportStartData {
    public enum ImportStartTypeEnum {
        NEW("new"), OVERRIDE("override"), OVERRIDENEW("overridenew");

        private final String type;

        ImportStartTypeEnum(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }
}
