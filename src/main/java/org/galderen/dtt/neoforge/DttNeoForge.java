/*
 * Marks the mod entry point for id "dtt" and, on construction, registers the id, display name and
 * version with QuantifiedAPI.registerV2.
 */
package org.galderen.dtt.neoforge;

import net.neoforged.fml.common.Mod;

import org.galderen.quantified.api.QuantifiedAPI;

@Mod("dtt")
public final class DttNeoForge {
    public DttNeoForge() {
        QuantifiedAPI.registerV2("dtt", "Dynamic Trees: Tweaks", "1.0.1");
    }
}
