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
    private boolean small, arms, basePlate = true, visible = true, marker;

    public ArmorStand(UUID uuid, Location location) { super(EntityType.ARMOR_STAND, uuid, location); }

    public EulerAngle getHeadPose() { return head; }
    public void setHeadPose(EulerAngle pose) { head = pose; }
    public EulerAngle getBodyPose() { return body; }
    public void setBodyPose(EulerAngle pose) { body = pose; }
    public EulerAngle getLeftArmPose() { return leftArm; }
    public void setLeftArmPose(EulerAngle pose) { leftArm = pose; }
    public EulerAngle getRightArmPose() { return rightArm; }
    public void setRightArmPose(EulerAngle pose) { rightArm = pose; }
    public EulerAngle getLeftLegPose() { return leftLeg; }
    public void setLeftLegPose(EulerAngle pose) { leftLeg = pose; }
    public EulerAngle getRightLegPose() { return rightLeg; }
    public void setRightLegPose(EulerAngle pose) { rightLeg = pose; }
    public boolean isSmall() { return small; }
    public void setSmall(boolean small) { this.small = small; }
    public boolean hasArms() { return arms; }
    public void setArms(boolean arms) { this.arms = arms; }
    public boolean hasBasePlate() { return basePlate; }
    public void setBasePlate(boolean basePlate) { this.basePlate = basePlate; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean isMarker() { return marker; }
    public void setMarker(boolean marker) { this.marker = marker; }
}
