package com.midanor.innawoods.widget

import com.midanor.innawoods.Item

/**
 * Drag target for [ItemDragListener].
 */
interface ItemDragTarget {
    /**
     * Called when dragged item enters this target.
     */
    fun dragEnter(item: Item)

    /**
     * Called when dragged item exits this target.
     */
    fun dragExit(item: Item)

    /**
     * Called when item is dropped on this target.
     *
     * @return `true`, if item was dropped successfully, `false` otherwise.
     * If `false` is returned - item should be put back into it's original position.
     */
    fun dragDrop(item: Item): Boolean
}
