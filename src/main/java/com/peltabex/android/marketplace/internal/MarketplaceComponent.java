/*
 * Empty interface marked @Singleton that only inherits the members of
 * PeltabexMarketplaceComponent.
 */
package com.peltabex.android.marketplace.internal;

import com.peltabex.android.PeltabexMarketplaceComponent;

import javax.inject.Singleton;

@Singleton
public interface MarketplaceComponent extends PeltabexMarketplaceComponent {

}
