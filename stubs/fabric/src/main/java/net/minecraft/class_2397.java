/* Stand-in for Minecraft 1.21's LeavesBlock (intermediary names): its distance property. */
package net.minecraft;

public class class_2397 extends Block {
    public static final Property<Integer> field_11199 = new Property<>("distance");

    public class_2397() {
        super(false, false);
    }
}
