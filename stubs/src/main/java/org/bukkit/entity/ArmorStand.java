// Stand-in for the Paper API type org.bukkit.entity.ArmorStand (GalteVik's stand-in server, not Paper).
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.util.EulerAngle;

/** An armor stand: its six poses and its flags. */
public class ArmorStand extends LivingEntity {
    private EulerAngle head = EulerAngle.ZERO, body = EulerAngle.ZERO, leftArm = new EulerAngle(Math.toRadians(-10), 0, Math.toRadians(-10)),
            rightArm = new EulerAngle(Math.toRadians(-15), 0, Math.toRadians(10)), leftLeg = new EulerAngle(Math.toRadians(-1), 0, Math.toRadians(-1)),
            rightLeg = new EulerAngle(Math.toRadians(1), 0, Math.toRadians(1));
    /**
     * Only setters exist for these flags in this stub, while Paper also offers getters such as
     * isSmall, hasArms and isVisible.
     */
    private boolean small, arms, basePlate = true, visible = true;

    public ArmorStand(UUID uuid, Location location) { super(EntityType.ARMOR_STAND, uuid, location); }

    public EulerAngle getHeadPose() { return head; }
    public void setHeadPose(EulerAngle pose) { head = pose; }
    public void setBodyPose(EulerAngle pose) { body = pose; }
    public void setLeftArmPose(EulerAngle pose) { leftArm = pose; }
    public void setRightArmPose(EulerAngle pose) { rightArm = pose; }
    public void setLeftLegPose(EulerAngle pose) { leftLeg = pose; }
    public void setRightLegPose(EulerAngle pose) { rightLeg = pose; }
    public void setSmall(boolean small) { this.small = small; }
    public void setArms(boolean arms) { this.arms = arms; }
    public void setBasePlate(boolean basePlate) { this.basePlate = basePlate; }
    public void setVisible(boolean visible) { this.visible = visible; }
}
