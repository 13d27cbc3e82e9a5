package telretra.editor.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.UnaryOperator;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.model.geom.builders.PartPose;

/**
 * The bot's layer and the rig that poses it: every part {@link BotPose} names, in one hierarchy.
 * The head sits on the body and carries the antenna, the helmet and the faces; the drill and its
 * bit and the trowel hang from the right arm, the hoe from the left; the hopper and the seed bag
 * sit on the body.
 */
public final class BotRig {

    /**
     * Every texOffs region below must lie within this texture size.
     */
    private static final int TEXTURE_WIDTH = 64;
    private static final int TEXTURE_HEIGHT = 64;

    /** One part: its parent (empty for the layer's root), its pose there and its boxes. */
    private record Part(String name, String parent, PartPose pose, UnaryOperator<CubeListBuilder> boxes) {}

    /** Parents before children, as the layer is built and walked. */
    private static final List<Part> PARTS = List.of(
            new Part(BotPose.ROOT, "", PartPose.offset(0, 24, 0), boxes -> boxes),
            new Part(BotPose.BODY, BotPose.ROOT, PartPose.offset(0, -5, 0),
                    boxes -> boxes.texOffs(0, 0).addBox(-4, -7, -3, 8, 7, 6)),
            new Part(BotPose.HEAD, BotPose.BODY, PartPose.offset(0, -7, 0),
                    boxes -> boxes.texOffs(28, 0).addBox(-4, -8, -4, 8, 8, 8)),
            new Part(BotPose.ANTENNA, BotPose.HEAD, PartPose.offset(0, -8, 0),
                    boxes -> boxes.texOffs(0, 13).addBox(-0.5f, -4, -0.5f, 1, 4, 1)),
            new Part(BotPose.HELMET, BotPose.HEAD, PartPose.ZERO,
                    boxes -> boxes.texOffs(0, 41).addBox(-4.5f, -8.5f, -4.5f, 9, 3, 9)),
            new Part(BotPose.RIGHT_ARM, BotPose.BODY, PartPose.offset(-5, -6, 0),
                    boxes -> boxes.texOffs(4, 13).addBox(-1, 0, -1, 2, 6, 2)),
            new Part(BotPose.DRILL, BotPose.RIGHT_ARM, PartPose.offset(0, 6, 0),
                    boxes -> boxes.texOffs(12, 13).addBox(-1.5f, 0, -1.5f, 3, 2, 3)),
            new Part(BotPose.DRILL_BIT, BotPose.DRILL, PartPose.offset(0, 2, 0),
                    boxes -> boxes.texOffs(24, 13).addBox(-0.5f, 0, -0.5f, 1, 3, 1)),
            new Part(BotPose.TROWEL, BotPose.RIGHT_ARM, PartPose.offset(0, 6, -1),
                    boxes -> boxes.texOffs(0, 34).addBox(-1, 0, -2, 2, 1, 3)),
            new Part(BotPose.LEFT_ARM, BotPose.BODY, PartPose.offset(5, -6, 0),
                    boxes -> boxes.texOffs(4, 13).addBox(-1, 0, -1, 2, 6, 2)),
            new Part(BotPose.HOE, BotPose.LEFT_ARM, PartPose.offset(0, 6, 0),
                    boxes -> boxes.texOffs(10, 34).addBox(-0.5f, -1, -4, 1, 1, 6)),
            new Part(BotPose.HOPPER, BotPose.BODY, PartPose.offset(0, -6, 3),
                    boxes -> boxes.texOffs(36, 34).addBox(-3, 0, 0, 6, 5, 3)),
            new Part(BotPose.SEED_BAG, BotPose.BODY, PartPose.offset(4, -3, 0),
                    boxes -> boxes.texOffs(54, 34).addBox(0, 0, -1.5f, 2, 3, 3)),
            new Part(BotPose.RIGHT_LEG, BotPose.ROOT, PartPose.offset(-2, -5, 0),
                    boxes -> boxes.texOffs(40, 16).addBox(-1, 0, -1, 2, 5, 2)),
            new Part(BotPose.LEFT_LEG, BotPose.ROOT, PartPose.offset(2, -5, 0),
                    boxes -> boxes.texOffs(40, 16).addBox(-1, 0, -1, 2, 5, 2)));

    private final BotPose pose;

    /** Finds every part below the baked layer's root. */
    public BotRig(ModelPart root) {
        Map<String, ModelPart> named = new HashMap<>();
        // The root is stored under "", the parent name of the root-level parts, so they are found
        // through the same lookup.
        named.put("", root);
        for (Part part : PARTS) {
            // Relies on PARTS listing parents first, so each parent is already in the map when its
            // child is looked up.
            named.put(part.name(), named.get(part.parent()).getChild(part.name()));
        }
        ModelPart head = named.get(BotPose.HEAD);
        // The faces are not in PARTS; they are children of the head, found once the head is.
        for (BotLook.Face face : BotLook.Face.values()) {
            named.put(face.part(), head.getChild(face.part()));
        }
        // The "" entry is removed so BotPose is given only the named parts.
        named.remove("");
        pose = new BotPose(named);
    }

    public void pose(BotLook look) {
        pose.pose(look);
    }

    /**
     * The layer, its faces on the head, each built by {@code face} from an empty box list; the
     * faces' texture slices lie below row 24 of a 64 by 64 texture.
     */
    public static LayerDefinition createLayer(BiFunction<CubeListBuilder, BotLook.Face, CubeListBuilder> face) {
        MeshDefinition mesh = new MeshDefinition();
        Map<String, PartDefinition> defined = new HashMap<>();
        defined.put("", mesh.getRoot());
        // Offsets are relative to the parent. The legs sit 5 above the root with boxes 5 high, so
        // they reach the root's origin. The body box ends at its own origin, also 5 up, so it sits
        // on the legs.
        for (Part part : PARTS) {
            // addOrReplaceChild returns the new child's definition, which is stored so later parts
            // can attach to it.
            defined.put(part.name(), defined.get(part.parent())
                    .addOrReplaceChild(part.name(), part.boxes().apply(CubeListBuilder.create()), part.pose()));
        }
        for (BotLook.Face each : BotLook.Face.values()) {
            // Each face starts from an empty box list and sits on the head with no offset.
            defined.get(BotPose.HEAD).addOrReplaceChild(each.part(), face.apply(CubeListBuilder.create(), each),
                    PartPose.ZERO);
        }
        return LayerDefinition.create(mesh, TEXTURE_WIDTH, TEXTURE_HEIGHT);
    }
}
