/*
 * Immutable pair of membership flags fixed at construction; AccountSaver builds it from
 * preferences.
 */
package com.branovex.bigFinger.models;

/** The signed-in user, as sign-in saved it. */
public class UserInfoNew {
    private final boolean member;
    /**
     * Independent of member; either flag can be true without the other.
     */
    private final boolean addsFreeMember;

    public UserInfoNew(boolean member, boolean addsFreeMember) {
        this.member = member;
        this.addsFreeMember = addsFreeMember;
    }

    public boolean isMember() {
        return member;
    }

    public boolean isAddsFreeMember() {
        return addsFreeMember;
    }
}
