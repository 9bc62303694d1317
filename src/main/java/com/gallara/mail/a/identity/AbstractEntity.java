/*
 * Base for entities identified by a long id, which stays -1 until setId is called. Equality, hash
 * and text form all derive from the id alone.
 */
package com.gallara.mail.a.identity;

import java.io.Serializable;

public abstract class AbstractEntity implements Entity, Serializable {
    protected long id = -1;

    public AbstractEntity() {
    }

    @Override
    public final void setId(long id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object another) {
        // Any two AbstractEntity instances with the same id are equal whatever their subclass, so
        // all unsaved ones (id -1) equal each other.
        boolean eq = false;
        if (another != null && another instanceof AbstractEntity) eq = this.id == ((AbstractEntity) another).id;
        return eq;
    }

    @Override
    public int hashCode() {
        int result = 1;
        result = result * 31;
        // Folds the high 32 bits into the low: id 5 gives 31 + 5 = 36, and id -1 folds to 0,
        // giving 31.
        result += ((int) (id ^ (id >>> 32)));
        return result;
    }

    @Override
    public final long getId() {
        return id;
    }

    @Override
    public String toString() {
        return String.valueOf(id);
    }

}
