// Stand-in of the host platform's API (not the real platform): a property of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    /** The field's caption: no metadata declares one here, so it is the field's key. */
    default kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return new kd.bos.dataentity.entity.LocaleString(getName());
    }
}
