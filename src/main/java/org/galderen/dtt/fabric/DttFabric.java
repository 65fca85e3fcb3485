/*
 * Registers the mod's id, display name and version with QuantifiedAPI during Fabric
 * initialization.
 */
package org.galderen.dtt.fabric;

import net.fabricmc.api.ModInitializer;

import org.galderen.quantified.api.QuantifiedAPI;

public final class DttFabric implements ModInitializer {
    @Override
    public void onInitialize() {
        QuantifiedAPI.registerV2("dtt", "Dynamic Trees: Tweaks", "1.0.1");
    }
}
