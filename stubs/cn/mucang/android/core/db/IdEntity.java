// Stand-in for the core SDK's IdEntity: a Serializable row with a long id (column "_id" or "id").
package cn.mucang.android.core.db;

import java.io.Serializable;

public class IdEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
