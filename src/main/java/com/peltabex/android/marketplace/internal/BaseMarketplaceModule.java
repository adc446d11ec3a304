/*
 * Keeps the PeltabexContext given at construction and returns that same instance from a provider
 * method marked @Singleton.
 */
package com.peltabex.android.marketplace.internal;

import com.peltabex.android.PeltabexContext;

import javax.inject.Singleton;

public final class BaseMarketplaceModule {
    private final PeltabexContext mPeltabex;

    public BaseMarketplaceModule(PeltabexContext peltabex) {
        mPeltabex = peltabex;
    }

    @Singleton
    PeltabexContext providePeltabexContext() {
        return mPeltabex;
    }

}
