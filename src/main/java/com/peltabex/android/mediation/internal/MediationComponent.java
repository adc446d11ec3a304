/*
 * Empty interface marked @Singleton that only inherits PeltabexMediationComponent's members.
 */
package com.peltabex.android.mediation.internal;

import com.peltabex.android.PeltabexMediationComponent;

import javax.inject.Singleton;

@Singleton
public interface MediationComponent extends PeltabexMediationComponent {

}
