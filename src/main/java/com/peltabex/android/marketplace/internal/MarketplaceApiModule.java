/*
 * Supplies the PeltabexMarketplaceApi as a new Marketplace wrapping the given PartnerManager. It
 * has no other input and is marked @Singleton.
 */
package com.peltabex.android.marketplace.internal;

import com.peltabex.android.marketplace.PeltabexMarketplaceApi;
import com.peltabex.android.marketplace.internal.partner.manager.PartnerManager;

import javax.inject.Singleton;

public final class MarketplaceApiModule {

    @Singleton
    PeltabexMarketplaceApi provideMarketplaceApi(PartnerManager partnerManager) {
        return new Marketplace(partnerManager);
    }

}
