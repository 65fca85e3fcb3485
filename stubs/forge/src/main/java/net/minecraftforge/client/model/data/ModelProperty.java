/* Stand-in for Forge's ModelProperty: a key of ModelData. */
package net.minecraftforge.client.model.data;

public class ModelProperty<T> {
}
