/*
 * Entity whose id is fixed in the constructor; setId does nothing, so getId never changes.
 */
package com.gallara.mail.a.identity;

public final class FixedEntity implements Entity {
    private long id;

    public FixedEntity(long id) {
        this.id = id;
    }

    @Override
    public final void setId(long id) {
    }

    @Override
    public final long getId() {
        return this.id;
    }

}
