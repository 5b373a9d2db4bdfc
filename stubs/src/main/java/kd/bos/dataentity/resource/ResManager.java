// Stand-in of the host platform's API (not the real platform): resource texts. The stand-in has
// one language, so the given text is the text.
package kd.bos.dataentity.resource;

public final class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
