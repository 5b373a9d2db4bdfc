// Stand-in of the host platform's API (not the real platform): a multilingual field's value (the
// runner makes one from a scenario value given as {"zh_CN": "text"}).
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    private static final long serialVersionUID = 1L;

    public OrmLocaleValue(String value) {
        super(value);
    }
}
