// Stand-in of the host platform's API (not the real platform): the user's language.
package kd.bos.lang;

public enum Lang {
    zh_CN;

    public String getLangTag() {
        return name();
    }
}
