/* Stand-in for Minecraft 1.21's block state Property. */
package net.minecraft;

public record Property<T extends Comparable<T>>(String name) {
}
