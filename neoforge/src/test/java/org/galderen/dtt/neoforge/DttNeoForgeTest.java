/*
 * Loading the NeoForge mod must build a DttNeoForge and register the dtt id, so a second
 * registerV2 with the same name and version returns false.
 */
package org.galderen.dtt.neoforge;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import org.galderen.quantified.api.QuantifiedAPI;
import org.junit.jupiter.api.Test;

import stubs.neoforge.Game;

class DttNeoForgeTest {
    @Test
    void constructingTheModRegistersItWithQuantified() throws Exception {
        assertInstanceOf(DttNeoForge.class, Game.loadMod());
        assertFalse(QuantifiedAPI.registerV2("dtt", "Dynamic Trees: Tweaks", "1.0.1"));
    }
}
