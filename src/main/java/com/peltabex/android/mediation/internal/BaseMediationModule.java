/*
 * Keeps the PeltabexContext given at construction and returns that same instance from a public
 * provider method marked @Singleton.
 */
package com.peltabex.android.mediation.internal;

import com.peltabex.android.PeltabexContext;

import javax.inject.Singleton;

public final class BaseMediationModule {
    private final PeltabexContext mPeltabex;

    public BaseMediationModule(final PeltabexContext peltabex) {
        mPeltabex = peltabex;
    }

    @Singleton
    public PeltabexContext providePeltabexContext() {
        return mPeltabex;
    }

}
