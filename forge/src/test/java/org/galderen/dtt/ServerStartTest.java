/*
 * Starts the Forge server once for the whole class and captures its console output, then checks
 * that the mod registers with Quantified only once and that the dtt stats command needs permission
 * level 2.
 */
package org.galderen.dtt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.forge.ServerGame;

class ServerStartTest {
    private static String startLog;

    @BeforeAll
    static void start() throws Exception {
        startLog = Output.of(() -> ServerGame.start(true));
    }

    @Test
    void modStartRegistersWithQuantifiedOnce() throws Exception {
        assertTrue(startLog.contains("Quantified API ready leavesOptimizer=true"), startLog);
        // Building the mod a second time must print the rejected registration, because the id is
        // already taken.
        assertTrue(Output.of(DynamicTreesTweaks::new).contains("Quantified API registration was rejected leavesOptimizer=true"));
    }

    @Test
    void statsCommandAnswersAtLevelTwoOnly() throws Exception {
        List<String> answers = new ArrayList<>();
        // A level-2 source gets result 1 and one answer line; the bare dtt command and a level-1
        // source both fail, and the final size check shows the failed calls added no answer.
        assertEquals(1, ServerGame.COMMANDS.execute("dtt stats", new CommandSourceStack(2, answers::add)));
        assertTrue(answers.get(0).matches("\\[DTT\\] leaves optimized=\\d+ avg=.* failures=\\d+"), answers.get(0));
        assertThrows(CommandSyntaxException.class, () -> ServerGame.COMMANDS.execute("dtt", ServerGame.CONSOLE));
        assertThrows(CommandSyntaxException.class, () -> ServerGame.COMMANDS.execute("dtt stats", new CommandSourceStack(1, answers::add)));
        assertEquals(1, answers.size());
    }
}
