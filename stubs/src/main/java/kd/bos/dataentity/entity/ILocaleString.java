// Stand-in of the host platform's API (not the real platform): a text in the user's language.
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();
}
