/*
 * Holds one inventory item as an immutable data value, plus a shared placeholder entry.
 */
package com.midanor.innawoods

import com.midanor.innawoods.widget.InventoryCell

data class Item(
    val id: Int,
    val name: String,
    val type: ItemType,
    val subType: ItemType.SubType,
    val weight: Int,
    val size: InventoryCell.Size,
    val textureName: String,
    val modelName: String
) {
    fun hasModel() = modelName.isNotEmpty()

    companion object {
        // The texture name is empty but the model name is not, so hasModel returns true for this
        // entry.
        val NAKED = Item(-1, "naked", ItemType.Clothes, ItemType.SubType.Any, 0, InventoryCell.Size.SMALL, "", "nude")
    }
}
