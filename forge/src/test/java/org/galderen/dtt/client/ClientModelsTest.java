/*
 * Checks the Forge client baked models against a world from ClientGame.buildWorld. Quads are
 * compared by their string labels, which carry the part, radius and face, so a test can assert
 * which parts and faces were drawn for a block's neighbour connections. Branches, thick trunks,
 * roots, surface roots, palm fronds and a weighted model are covered, along with the render types
 * each one reports.
 */
package org.galderen.dtt.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static stubs.forge.ClientGame.*;

import com.ferreusveritas.dynamictrees.block.branch.SurfaceRootBlock;
import com.ferreusveritas.dynamictrees.models.baked.BasicRootsBlockBakedModel;
import com.ferreusveritas.dynamictrees.models.modeldata.ModelConnections;
import com.ferreusveritas.dynamictrees.util.RootConnections;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

import org.junit.jupiter.api.Test;
import stubs.forge.ClientGame;

class ClientModelsTest {
    private static final RenderType SOLID = RenderType.m_110451_();
    /**
     * An instance field, so under JUnit's default per-method lifecycle each test gets its own
     * world and a block placed by one test does not reach the others.
     */
    private final Level level = buildWorld();

    private static List<String> labels(List<BakedQuad> quads) {
        return quads.stream().map(String::valueOf).toList();
    }

    /**
     * Asserts that each of the six per-side quad lists is empty.
     */
    private static void assertNoSides(Mesh mesh) {
        Stream.of(Direction.values()).forEach(side -> assertEquals(List.of(), mesh.quads().get(side), side.toString()));
    }

    @Test
    void branchDrawsCoresRingsAndSleevesOfItsNeighbourConnections() {
        Mesh mesh = mesh(level, BRANCH, null);
        // radius 6 below clamped to 4, 2 above, no twig connection to the leaves north, the twig east
        assertArrayEquals(new int[] {4, 2, 0, 0, 0, 1}, mesh.data().get(ModelConnections.CONNECTIONS_PROPERTY).getAllRadii());
        List<String> quads = labels(mesh.quads().get(null));
        // Three connections are nonzero (down, up, east) and the expected count is written as 5 +
        // 3 * 6 - 1 = 22; the next assertions show that the core's DOWN face and the east sleeve's
        // EAST face are among those left out.
        assertEquals(5 + 3 * 6 - 1, quads.size());
        assertTrue(quads.containsAll(List.of("core Y r4 UP", "sleeve DOWN r4 DOWN", "sleeve UP r2 NORTH", "sleeve EAST r1 UP")));
        assertFalse(quads.contains("core Y r4 DOWN") || quads.contains("sleeve EAST r1 EAST"));
        assertNoSides(mesh);
        assertTrue(labels(mesh(level, BRANCH_TOP, null).quads().get(null)).contains("ring r2 UP"));
        // A forced ring on NORTH alone yields a single ring quad of radius 3 for RING_ONLY.
        ModelData ringOnly = new ModelConnections().setForceRing(Direction.NORTH).toModelData(ModelData.EMPTY);
        assertEquals(List.of("ring r3 NORTH"), labels(mesh(level, RING_ONLY, ringOnly).quads().get(null)));
        BlockState thick = OAK_BRANCH.stateWithRadius(9);
        // For a radius-9 state, BRANCH_MODEL returns no quads at all.
        assertEquals(List.of(), BRANCH_MODEL.getQuads(thick, null, random(BRANCH), mesh.data(), SOLID));
        assertTrue(mesh.renderTypes().contains(SOLID));
        // The twig must report the very same render-type set instance as the branch.
        assertSame(mesh.renderTypes(), mesh(level, TWIG, null).renderTypes());
    }

    @Test
    void thickTrunkDrawsBarkOnEachFaceAndRingsOrBarkOnTop() {
        Mesh trunk = mesh(level, TRUNK, null);
        // The radius-12 trunk's eight general quads come in face order DOWN, UP, NORTH, SOUTH,
        // WEST, EAST, with a top quad after the bark on DOWN and on UP.
        assertEquals(List.of("trunk bark r12 DOWN", "trunk top rings r12 DOWN", "trunk bark r12 UP", "trunk top bark r12 UP",
                "trunk bark r12 NORTH", "trunk bark r12 SOUTH", "trunk bark r12 WEST", "trunk bark r12 EAST"), labels(trunk.quads().get(null)));
        assertNoSides(trunk);
        // A radius-3 branch placed east of the trunk turns its DOWN top quad from rings to bark.
        level.m_7731_(TRUNK.m_121945_(Direction.EAST), DARK_OAK_BRANCH.stateWithRadius(3), 3);
        assertTrue(labels(mesh(level, TRUNK, null).quads().get(null)).contains("trunk top bark r12 DOWN"));
        assertTrue(labels(mesh(level, TRUNK_TOP, null).quads().get(null)).contains("ring r6 UP"));
    }

    @Test
    void rootsDrawTheSleeveFaceOfEachCulledSide() {
        Mesh roots = mesh(level, ROOTS, null);
        // Each culled side holds only its own sleeve face, the UP side holds none, and the general
        // list repeats the same faces without the face suffix.
        assertEquals(List.of("root sleeve face DOWN r2 DOWN"), labels(roots.quads().get(Direction.DOWN)));
        assertEquals(List.of("root sleeve face WEST r3 WEST"), labels(roots.quads().get(Direction.WEST)));
        assertEquals(List.of(), roots.quads().get(Direction.UP));
        assertEquals(List.of("root sleeve face DOWN r2", "root sleeve face WEST r3"), labels(roots.quads().get(null)));
        // A roots model built for another render type returns nothing when asked for SOLID.
        BasicRootsBlockBakedModel cutout = new BasicRootsBlockBakedModel(RenderType.m_110457_(), ClientGame::bake);
        assertEquals(List.of(), cutout.getQuads(roots.state(), Direction.DOWN, random(ROOTS), roots.data(), SOLID));
    }

    @Test
    void surfaceRootDrawsGroundedCoresAndSleevesAndVertsForHighConnections() {
        Mesh root = mesh(level, SURFACE_ROOT, null);
        RootConnections connections = root.data().get(RootConnections.ROOT_CONNECTIONS_PROPERTY);
        // south a step higher, west an oak branch of radius 6 clamped to the core's 3, north 2
        assertArrayEquals(new int[] {3, 3, 2, 0}, connections.getAllRadii());
        // Index 0 of the connection levels must be HIGH.
        assertEquals(RootConnections.ConnectionLevel.HIGH, connections.getConnectionLevels()[0]);
        List<String> quads = labels(root.quads().get(null));
        // Thirty general quads and no side quads are expected for the grounded root.
        assertEquals(6 * 5, quads.size());
        assertTrue(quads.containsAll(List.of("root core Z r3 UP", "root sleeve WEST r3 UP", "root sleeve NORTH r2 UP", "root vert SOUTH r3 UP")));
        assertNoSides(root);
        // Once GROUNDED is false, only the south vert's six faces are drawn, in Direction order.
        BlockState lifted = root.state().m_61124_(SurfaceRootBlock.GROUNDED, false);
        assertEquals(Stream.of(Direction.values()).map(face -> "root vert SOUTH r3 " + face).toList(),
                labels(SURFACE_ROOT_MODEL.getQuads(lifted, null, random(SURFACE_ROOT), root.data(), SOLID)));
    }

    @Test
    void palmFrondsDrawTheFrondOfTheirDirectionCutoutMipped() {
        Mesh fronds = mesh(level, FRONDS, null);
        // One frond quad, no side quads, and a render-type set that holds the m_110457_ type but
        // not SOLID.
        assertEquals(List.of("frond 3"), labels(fronds.quads().get(null)));
        assertNoSides(fronds);
        assertTrue(fronds.renderTypes().contains(RenderType.m_110457_()) && !fronds.renderTypes().contains(SOLID));
        Mesh bare = mesh(level, BARE_FRONDS, null);
        // BARE_FRONDS draws nothing under any key, yet it shares the render-type set instance of
        // FRONDS.
        assertTrue(bare.quads().values().stream().allMatch(List::isEmpty));
        assertSame(fronds.renderTypes(), bare.renderTypes());
    }

    @Test
    void weightedModelDrawsTheEntryOfTheRandomDrawForQuadsAndRenderTypes() {
        Set<String> drawn = new HashSet<>();
        for (int y = 64; y < 80; y++) {
            BlockPos pos = new BlockPos(0, y, 20);
            level.m_7731_(pos, Blocks.f_50034_.m_49966_(), 3);
            // The test repeats the model's weighted draw: a draw of 6 gives 6 % 4 = 2, below 3, so
            // grass a, while 7 gives 3, so grass b.
            boolean first = Math.abs((int) random(pos).m_188505_()) % 4 < 3; // weights 3 and 1
            String name = first ? "grass a" : "grass b";
            Mesh mesh = mesh(level, pos, null);
            // The chosen entry must decide the general quad, the UP side quad and the render type
            // alike.
            assertEquals(List.of(name), labels(mesh.quads().get(null)));
            assertEquals(List.of(name + " UP"), labels(mesh.quads().get(Direction.UP)));
            assertTrue(mesh.renderTypes().contains(first ? SOLID : RenderType.m_110457_()));
            drawn.add(name);
        }
        // The sixteen positions must reach both entries.
        assertEquals(2, drawn.size());
    }
}
