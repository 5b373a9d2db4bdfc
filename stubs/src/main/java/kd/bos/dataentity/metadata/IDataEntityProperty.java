// Stand-in of the host platform's API (not the real platform): a property of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    /** The field's caption (empty unless the metadata gives one). */
    default kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return new kd.bos.dataentity.entity.LocaleString();
    }
}
