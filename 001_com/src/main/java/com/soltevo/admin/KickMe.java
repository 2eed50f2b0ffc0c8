package com.soltevo.admin;

/**
 * Something that a Kicker kicks once its delay has passed.
 */
public interface KickMe {
    public void kick();
}
