package telretra.editor.client;

import java.util.EnumSet;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.core.Direction;

import telretra.common.TelretraMod;

/**
 * The bot&#39;s entity model; its parts are posed by {@link BotRig}.
 */
public final class BotModel extends EntityModel<MinerRenderer.State> {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(TelretraMod.id("bot"), "main");

    private final BotRig rig;

    public BotModel(ModelPart root) {
        super(root);
        rig = new BotRig(root);
    }

    public static LayerDefinition createLayer() {
        // Each face is a flat plane facing north, textured from its slice.
        return BotRig.createLayer((body, face) ->
                body.texOffs(face.u(), face.v()).addBox(-4, -6, -4.1f, 8, 5, 0, EnumSet.of(Direction.NORTH)));
    }

    @Override
    public void setupAnim(MinerRenderer.State state) {
        super.setupAnim(state);
        rig.pose(state.look);
    }
}
