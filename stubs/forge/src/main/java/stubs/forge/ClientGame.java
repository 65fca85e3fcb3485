/*
 * Stand-in for the Forge 1.20.1 client drawing Dynamic Trees blocks: bakes their models (each part a plain model whose
 * quads carry its name and side), builds a few blocks of each model kind in a level and meshes each block as the chunk
 * renderer does (model data, render types, then for each render type the quads for no side and for each of the six
 * sides, with the random seeded from the position's hash), printing the quads each model handed back.
 */
package stubs.forge;

import com.ferreusveritas.dynamictrees.block.branch.BranchBlock;
import com.ferreusveritas.dynamictrees.block.branch.SurfaceRootBlock;
import com.ferreusveritas.dynamictrees.block.leaves.PalmLeavesProperties.DynamicPalmLeavesBlock;
import com.ferreusveritas.dynamictrees.models.baked.BasicBranchBlockBakedModel;
import com.ferreusveritas.dynamictrees.models.baked.BasicRootsBlockBakedModel;
import com.ferreusveritas.dynamictrees.models.baked.PalmLeavesBakedModel;
import com.ferreusveritas.dynamictrees.models.baked.SurfaceRootBlockBakedModel;
import com.ferreusveritas.dynamictrees.models.baked.ThickBranchBlockBakedModel;
import com.ferreusveritas.dynamictrees.models.modeldata.ModelConnections;
import com.ferreusveritas.dynamictrees.tree.family.Family;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.client.resources.model.WeightedBakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.util.random.Weight;
import net.minecraft.util.random.WeightedEntry;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.ChunkRenderTypeSet;
import net.minecraftforge.client.model.data.ModelData;

public final class ClientGame {
    public static final BranchBlock OAK_BRANCH = ServerGame.OAK_BRANCH;
    public static final BranchBlock DARK_OAK_BRANCH = new BranchBlock("dark_oak_branch", new Family("dark_oak", 1));
    public static final BranchBlock MANGROVE_ROOTS = new BranchBlock("mangrove_roots", new Family("mangrove", 1));
    public static final SurfaceRootBlock OAK_ROOT = new SurfaceRootBlock("oak_root");
    public static final DynamicPalmLeavesBlock PALM_FRONDS = new DynamicPalmLeavesBlock("palm_fronds");

    public static final BasicBranchBlockBakedModel BRANCH_MODEL = new BasicBranchBlockBakedModel(RenderType.m_110451_(), ClientGame::bake);
    public static final ThickBranchBlockBakedModel THICK_MODEL = new ThickBranchBlockBakedModel(RenderType.m_110451_(), ClientGame::bake);
    public static final BasicRootsBlockBakedModel ROOTS_MODEL = new BasicRootsBlockBakedModel(RenderType.m_110451_(), ClientGame::bake);
    public static final SurfaceRootBlockBakedModel SURFACE_ROOT_MODEL = new SurfaceRootBlockBakedModel(ClientGame::bake);
    public static final PalmLeavesBakedModel PALM_MODEL = new PalmLeavesBakedModel(ClientGame::bake);
    /** Grass drawn as "grass a" (solid) with weight 3 or as "grass b" (cutout mipped) with weight 1. */
    public static final WeightedBakedModel GRASS_MODEL = new WeightedBakedModel(List.of(
            new WeightedEntry.Wrapper<>(bake("grass a", RenderType.m_110451_()), new Weight(3)),
            new WeightedEntry.Wrapper<>(bake("grass b", RenderType.m_110457_()), new Weight(1))));
    private static final Map<Block, BakedModel> MODELS = Map.of(OAK_BRANCH, BRANCH_MODEL, DARK_OAK_BRANCH, THICK_MODEL,
            MANGROVE_ROOTS, ROOTS_MODEL, OAK_ROOT, SURFACE_ROOT_MODEL, PALM_FRONDS, PALM_MODEL, Blocks.f_50034_, GRASS_MODEL);
    private static final Direction[] SIDES = {null, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};

    public static final BlockPos BRANCH = new BlockPos(0, 64, 0);
    public static final BlockPos TWIG = new BlockPos(1, 64, 0);
    public static final BlockPos BRANCH_TOP = new BlockPos(0, 65, 0);
    public static final BlockPos RING_ONLY = new BlockPos(3, 64, -3);
    public static final BlockPos TRUNK = new BlockPos(6, 64, 0);
    public static final BlockPos TRUNK_TOP = new BlockPos(6, 65, 0);
    public static final BlockPos ROOTS = new BlockPos(-6, 64, 0);
    public static final BlockPos SURFACE_ROOT = new BlockPos(0, 64, 6);
    public static final BlockPos FRONDS = new BlockPos(0, 70, 0);
    public static final BlockPos BARE_FRONDS = new BlockPos(1, 70, 0);
    public static final BlockPos GRASS = new BlockPos(3, 64, 3);

    private ClientGame() {}

    public record Mesh(BlockState state, ModelData data, ChunkRenderTypeSet renderTypes, Map<Direction, List<BakedQuad>> quads) {}

    public static void main(String[] args) {
        Level level = buildWorld();
        ModelData ringOnly = new ModelConnections().setForceRing(Direction.UP).toModelData(ModelData.EMPTY);
        print(level, "branch with connections", BRANCH, null);
        print(level, "twig", TWIG, null);
        print(level, "branch with one connection", BRANCH_TOP, null);
        print(level, "branch with a ring only (model data given)", RING_ONLY, ringOnly);
        print(level, "thick trunk", TRUNK, null);
        print(level, "thick family branch", TRUNK_TOP, null);
        print(level, "roots", ROOTS, null);
        print(level, "grounded surface root", SURFACE_ROOT, null);
        print(level, "palm fronds", FRONDS, null);
        print(level, "palm fronds of direction 0", BARE_FRONDS, null);
        for (int x = 0; x < 3; x++) {
            print(level, "weighted grass", new BlockPos(GRASS.m_123341_() + x, 64, 3), null);
        }
    }

    /**
     * Around the oak branch of radius 4: a radius 6 branch below, a radius 2 branch above, a twig east with leaves above
     * it, leaves north. A lone oak branch (RING_ONLY); a dark oak trunk of radius 12 with a radius 6 branch on top;
     * mangrove roots of radius 3 with roots of radius 2 below and 3 west; a grounded surface root of radius 3 with a
     * root of radius 2 north, one of radius 3 a step higher south and an oak branch of radius 6 west; palm fronds of
     * direction 3 and 0; three grass blocks.
     */
    public static Level buildWorld() {
        Level level = new Level();
        level.m_7731_(BRANCH, OAK_BRANCH.stateWithRadius(4), 3);
        level.m_7731_(BRANCH.m_121945_(Direction.DOWN), OAK_BRANCH.stateWithRadius(6), 3);
        level.m_7731_(BRANCH_TOP, OAK_BRANCH.stateWithRadius(2), 3);
        level.m_7731_(TWIG, OAK_BRANCH.stateWithRadius(1), 3);
        level.m_7731_(TWIG.m_121945_(Direction.UP), ServerGame.OAK_LEAVES.getDynamicLeavesState(3), 3);
        level.m_7731_(BRANCH.m_121945_(Direction.NORTH), ServerGame.OAK_LEAVES.getDynamicLeavesState(3), 3);
        level.m_7731_(RING_ONLY, OAK_BRANCH.stateWithRadius(3), 3);
        level.m_7731_(TRUNK, DARK_OAK_BRANCH.stateWithRadius(12), 3);
        level.m_7731_(TRUNK_TOP, DARK_OAK_BRANCH.stateWithRadius(6), 3);
        level.m_7731_(ROOTS, MANGROVE_ROOTS.stateWithRadius(3), 3);
        level.m_7731_(ROOTS.m_121945_(Direction.DOWN), MANGROVE_ROOTS.stateWithRadius(2), 3);
        level.m_7731_(ROOTS.m_121945_(Direction.WEST), MANGROVE_ROOTS.stateWithRadius(3), 3);
        level.m_7731_(SURFACE_ROOT, OAK_ROOT.m_49966_().m_61124_(SurfaceRootBlock.RADIUS, 3), 3);
        level.m_7731_(SURFACE_ROOT.m_121945_(Direction.NORTH), OAK_ROOT.m_49966_().m_61124_(SurfaceRootBlock.RADIUS, 2), 3);
        level.m_7731_(SURFACE_ROOT.m_121945_(Direction.SOUTH).m_121945_(Direction.UP), OAK_ROOT.m_49966_().m_61124_(SurfaceRootBlock.RADIUS, 3), 3);
        level.m_7731_(SURFACE_ROOT.m_121945_(Direction.WEST), OAK_BRANCH.stateWithRadius(6), 3);
        level.m_7731_(FRONDS, PALM_FRONDS.m_49966_().m_61124_(DynamicPalmLeavesBlock.DIRECTION, 3), 3);
        level.m_7731_(BARE_FRONDS, PALM_FRONDS.m_49966_(), 3);
        for (int x = 0; x < 3; x++) {
            level.m_7731_(new BlockPos(GRASS.m_123341_() + x, 64, 3), Blocks.f_50034_.m_49966_(), 3);
        }
        return level;
    }

    /** Meshes one block as the chunk renderer does; given model data (as an item's) replaces the model's own. */
    public static Mesh mesh(BlockAndTintGetter level, BlockPos pos, ModelData given) {
        BlockState state = level.m_8055_(pos);
        BakedModel model = MODELS.get(state.m_60734_());
        ModelData data = given != null ? given : model.getModelData(level, pos, state, ModelData.EMPTY);
        ChunkRenderTypeSet renderTypes = model.getRenderTypes(state, random(pos), data);
        Map<Direction, List<BakedQuad>> quads = new LinkedHashMap<>();
        for (Direction side : SIDES) {
            quads.put(side, new ArrayList<>());
        }
        for (RenderType renderType : renderTypes) {
            for (Direction side : SIDES) {
                quads.get(side).addAll(model.getQuads(state, side, random(pos), data, renderType));
            }
        }
        return new Mesh(state, data, renderTypes, quads);
    }

    /** The random the chunk renderer hands a block's model: seeded from a hash of its position before each call. */
    public static RandomSource random(BlockPos pos) {
        long seed = pos.m_121878_() * 0x9E3779B97F4A7C15L;
        return RandomSource.m_216335_(seed ^ seed >>> 32);
    }

    /** A model part: one quad for each side named "name SIDE", and one unculled quad named "name". */
    public static BakedModel bake(String name, RenderType renderType) {
        Map<Direction, List<BakedQuad>> culled = new EnumMap<>(Direction.class);
        for (Direction side : Direction.values()) {
            culled.put(side, List.of(new BakedQuad(name + " " + side)));
        }
        return new SimpleBakedModel(List.of(new BakedQuad(name)), culled, renderType);
    }

    public static BakedModel bake(String name) {
        return bake(name, RenderType.m_110451_());
    }

    /** Prints the block, its render types and its quads, sides that got the same quads on one line. */
    private static void print(Level level, String title, BlockPos pos, ModelData given) {
        Mesh mesh = mesh(level, pos, given);
        System.out.println(title + ": " + mesh.state() + " at " + pos + ", render types " + mesh.renderTypes());
        Map<List<BakedQuad>, List<String>> sides = new LinkedHashMap<>();
        mesh.quads().forEach((side, quads) -> sides.computeIfAbsent(quads, same -> new ArrayList<>()).add(side == null ? "no side" : side.toString()));
        sides.forEach((quads, names) -> System.out.println("  " + String.join(", ", names) + ": " + (quads.isEmpty() ? "none" : quads)));
    }
}
