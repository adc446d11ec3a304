/*
 * Builds the MediationContentMediator from the context's logger and core event bus. Mediation is
 * built from the same PeltabexContext and takes that mediator as a parameter. Both provider
 * methods are marked @Singleton.
 */
package com.peltabex.android.mediation.internal;

import com.peltabex.android.PeltabexContext;
import com.peltabex.android.mediation.internal.content.MediationContentMediator;

import javax.inject.Singleton;

public final class MediationModule {
    @Singleton
    public Mediation provideMediation(PeltabexContext peltabex, MediationContentMediator mediator) {
        return new Mediation(peltabex, mediator);
    }

    @Singleton
    public MediationContentMediator provideMediationContentMediator(PeltabexContext peltabex) {
        return new MediationContentMediator(peltabex.getLogger(), peltabex.getCoreComponent().bus());
    }
}
