// Stand-in for the unserved LitePal library: base class of the stored models. save() inserts or updates the
// model's row, delete() removes it (see DataHandler for the table layout).
package org.litepal.crud;

public class LitePalSupport {

    /**
     * Id of this model's row; 0 while it is not stored. Transient, so Gson copies of a model leave it out.
     */
    transient long baseObjId;

    public boolean isSaved() {
        return baseObjId > 0;
    }

    /**
     * Inserts the row, or updates it when this model was saved or read before. Returns false when the
     * database refused the write.
     */
    public boolean save() {
        return DataHandler.save(this);
    }

    /**
     * Deletes this model's row and returns the number of rows removed; the model counts as unsaved after.
     */
    public int delete() {
        return DataHandler.delete(this);
    }
}
