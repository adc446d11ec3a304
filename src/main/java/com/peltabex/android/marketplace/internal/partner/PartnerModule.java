/*
 * Builds the partner layer from one PeltabexContext. The PartnerManager takes that context's data
 * store and logger, and PartnerBlockProvider takes the PartnerManager together with the core Gson.
 */
package com.peltabex.android.marketplace.internal.partner;

import com.peltabex.android.PeltabexContext;
import com.peltabex.android.marketplace.internal.partner.data.provider.PartnerBlockProvider;
import com.peltabex.android.marketplace.internal.partner.manager.PartnerManager;

import javax.inject.Singleton;

public class PartnerModule {

    @Singleton
    public PartnerManager providesPartnerManager(PeltabexContext peltabex) {
        // Gson and the JSON parser come from the core component, not directly from the context.
        return new PartnerManager(peltabex.getDataStore(),
                peltabex.getLogger(),
                peltabex.getCoreComponent().gson(),
                peltabex.getCoreComponent().jsonParser());
    }

    @Singleton
    public PartnerBlockProvider providePartnerBlockProvider(PeltabexContext peltabex, PartnerManager partnerManager) {
        return new PartnerBlockProvider(partnerManager, peltabex.getCoreComponent().gson());
    }
}
