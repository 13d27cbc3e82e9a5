package telretra.editor.client;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

import telretra.common.automaton.VisualState;

/**
 * The bot&#39;s rig and its pure pose function: one {@code look} in, every part set; all names
 * are the layer&#39;s parts, the faces in a named map.
 */
public final class BotPose {
    /**
     * Part names, the layer&#39;s vocabulary.
     */
    static final String ROOT = "root", BODY = "body", HEAD = "head", ANTENNA = "antenna";
    static final String HELMET = "helmet";
    static final String RIGHT_ARM = "right_arm", LEFT_ARM = "left_arm";
    static final String DRILL = "drill", DRILL_BIT = "drill_bit";
    static final String HOE = "hoe", HOPPER = "hopper", TROWEL = "trowel", SEED_BAG = "seed_bag";
    static final String RIGHT_LEG = "right_leg", LEFT_LEG = "left_leg";
    private static final float PI = (float) Math.PI, TWO_PI = PI * 2;
    /**
     * Behaviors that shake the bot when they begin.
     */
    private static final Set<VisualState> ERRORS =
            EnumSet.of(VisualState.COMPILE_ERROR, VisualState.FAULTED, VisualState.OVERHEATED,
                    VisualState.EMERGENCY_STOP);
    /*
     * Pose rewrites only the transform fields: rest transforms captured once, restored per pose.
     */
    private final ModelPart root, body, head, antenna, helmet;
    private final ModelPart rightArm, leftArm, drill, drillBit;
    private final ModelPart hoe, hopper, trowel, seedBag;
    private final ModelPart rightLeg, leftLeg;
    /**
     * The face parts; only the shown face is visible.
     */
    private final Map<BotLook.Face, ModelPart> faces = new EnumMap<>(BotLook.Face.class);
    private final List<ModelPart> parts;
    private final List<Rest> rest;

    public BotPose(Map<String, ModelPart> named) {
        root = part(named, ROOT);
        body = part(named, BODY);
        head = part(named, HEAD);
        antenna = part(named, ANTENNA);
        helmet = part(named, HELMET);
        rightArm = part(named, RIGHT_ARM);
        leftArm = part(named, LEFT_ARM);
        drill = part(named, DRILL);
        drillBit = part(named, DRILL_BIT);
        hoe = part(named, HOE);
        hopper = part(named, HOPPER);
        trowel = part(named, TROWEL);
        seedBag = part(named, SEED_BAG);
        rightLeg = part(named, RIGHT_LEG);
        leftLeg = part(named, LEFT_LEG);
        for (var face : BotLook.Face.values()) faces.put(face, part(named, face.part()));
        // The order here must stay the order rest was captured in, since reset pairs them by
        // index.
        var all = new ArrayList<>(List.of(root, body, head, antenna, helmet,
                rightArm, leftArm, drill, drillBit, hoe, hopper, trowel, seedBag, rightLeg, leftLeg));
        all.addAll(faces.values());
        parts = List.copyOf(all);
        rest = parts.stream().map(Rest::of).toList();
    }

    private static ModelPart part(Map<String, ModelPart> named, String name) {
        return Objects.requireNonNull(named.get(name), name);
    }

    /**
     * Every part, faces included.
     */
    List<ModelPart> parts() {
        return parts;
    }

    private void reset() {
        // Every frame starts from rest, so the += and -= offsets below never accumulate across
        // frames.
        for (var i = 0; i < parts.size(); i++) rest.get(i).load(parts.get(i));
    }

    /**
     * Resets every part to rest, then poses it for {@code look}.
     */
    public void pose(BotLook look) {
        reset();
        /*
         * A throttled bot moves on a slowed clock.
         */
        var age = look.age;
        // Walking and the face clock use the real age; only idle motions slow, to 35 percent.
        var t = look.visual == VisualState.THROTTLED ? age * 0.35f : age;
        /*
         * Hardware shows only for worn kits.
         */
        var hasMiner = look.kits.contains(BotLook.Kit.MINER);
        helmet.visible = hasMiner;
        drill.visible = hasMiner;
        hopper.visible = look.kits.contains(BotLook.Kit.BUILDER);
        hoe.visible = look.kits.contains(BotLook.Kit.FARMER);
        seedBag.visible = hoe.visible;
        // Lowers the antenna by one unit when the helmet is worn.
        if (hasMiner) antenna.y -= 1;
        body.y += (1 - Mth.cos(t * 0.1f)) * 0.3f; // breathing
        antenna.zRot = Mth.sin(t * 0.15f) * 0.15f;
        // Walking: the swing scales with the walk amount.
        var walk = look.walk;
        if (walk > 0) {
            var stride = Mth.cos(age * 1.2f);
            rightLeg.xRot = stride * 0.9f * walk;
            leftLeg.xRot = -stride * 0.9f * walk;
            rightArm.xRot -= stride * 0.5f * walk;
            leftArm.xRot += stride * 0.5f * walk;
            root.y -= Math.abs(Mth.sin(age * 1.2f)) * 0.8f * walk;
            body.zRot = Mth.sin(age * 1.2f) * 0.06f * walk;
        }
        // Behavior poses overwrite the walk swing on the arms they set, and the cheer below
        // overwrites both.
        pose(look.visual, t);
        var cheering = look.cheering();
        if (cheering) {
            // Cheering: bouncing with arms raised, fading out.
            var cheer = look.sinceCheer;
            // Fades from 1 to near 0 over the 16 reaction ticks; the bounce peaks every 8 ticks.
            var fade = 1 - cheer / BotLook.REACTION_TICKS;
            root.y -= Math.abs(Mth.sin(cheer * PI / 8)) * 3 * fade;
            rightArm.xRot = 0;
            leftArm.xRot = 0;
            rightArm.zRot = 2.5f * fade + 0.12f;
            leftArm.zRot = -2.5f * fade - 0.12f;
            head.xRot = -0.2f * fade;
        } else if (ERRORS.contains(look.visual) && BotLook.reacting(look.sinceChange)) {
            /*
             * A fresh error shakes the body, fading out.
             */
            var since = look.sinceChange;
            body.yRot += Mth.sin(since * 2.4f) * 0.35f * (1 - since / BotLook.REACTION_TICKS);
        }
        // The face for this behavior and reaction.
        var shown = BotLook.face(look.visual, age, cheering);
        // Exactly one face part is visible per frame.
        faces.forEach((f, part) -> part.visible = f == shown);
    }

    private void pose(VisualState visual, float t) {
        switch (visual) {
            case IDLE -> head.yRot = Mth.sin(t * 0.021f) * 0.4f; // idle: scanning around
            case RUNNING, THROTTLED -> {
                head.zRot = Mth.sin(t * 0.07f) * 0.15f; // running: tracking at ease
                antenna.zRot = Mth.sin(t * 0.3f) * 0.2f;
            }
            case COMPILING -> {
                head.zRot = 0.3f; // compiling: head tilted
                head.xRot = -0.1f;
                antenna.zRot = Mth.sin(t * 0.9f) * 0.25f;
            }
            case DIGGING -> {
                rightArm.xRot = -1.25f + Mth.sin(t * 0.9f) * 0.35f; // digging: drilling the ground
                // Cancels the arm's pitch so the drill keeps a fixed -0.15 tilt.
                drill.xRot = -0.15f - rightArm.xRot;
                // Kept within one turn so the angle does not grow without bound.
                drillBit.zRot = (t * 1.3f) % TWO_PI;
                leftArm.xRot = -0.4f;
                body.xRot = 0.1f;
                head.xRot = 0.15f;
            }
            case WORKING -> {
                var swing = Mth.sin(t * 0.5f) * 0.45f; // working: both arms swinging
                rightArm.xRot = -1 + swing;
                leftArm.xRot = -1 - swing;
                drill.xRot = -0.15f - rightArm.xRot;
                hoe.xRot = 0.2f - leftArm.xRot;
                trowel.zRot = 0.35f + swing * 0.4f;
                head.xRot = 0.2f;
            }
            case COMPILE_ERROR -> {
                head.xRot = 0.3f; // error: head down, arms slack
                antenna.xRot = 0.8f;
                rightArm.xRot = 0;
                leftArm.xRot = 0;
                body.y += 0.4f;
            }
            case FAULTED -> {
                head.xRot = 0.15f; // error: crash
                head.zRot = 0.35f;
                antenna.xRot = 1; // antenna down
                antenna.zRot = 0.4f;
                body.zRot = Mth.sin(t * 2.7f) * 0.05f;
            }
            case EMERGENCY_STOP -> {
                var tremble = Mth.sin(t * 2.5f) * 0.05f; // error: arms up, trembling
                rightArm.xRot = -2.8f + tremble;
                leftArm.xRot = -2.8f - tremble;
                rightArm.zRot = 0.25f;
                leftArm.zRot = -0.25f;
                head.xRot = -0.15f;
            }
            case PAUSED -> {
                head.xRot = 0.35f; // paused: asleep, head down
                antenna.xRot = 0.9f;
                body.y += 0.6f + Mth.sin(t * 0.05f) * 0.3f;
            }
            case OVERHEATED -> {
                head.xRot = 0.25f; // error: overheated, shaking
                antenna.zRot = Mth.sin(t * 1.9f) * 0.3f;
                body.zRot = Mth.sin(t * 3.3f) * 0.03f;
                rightArm.xRot = 0;
                leftArm.xRot = 0;
            }
            default -> {
            }
        }
    }

    /**
     * The rest transform capture and load.
     */
    private record Rest(float x, float y, float z, float xRot, float yRot, float zRot) {
        static Rest of(ModelPart part) {
            return new Rest(part.x, part.y, part.z, part.xRot, part.yRot, part.zRot);
        }

        void load(ModelPart part) {
            part.x = x;
            part.y = y;
            part.z = z;
            part.xRot = xRot;
            part.yRot = yRot;
            part.zRot = zRot;
        }
    }
}
