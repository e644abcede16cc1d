package com.midanor.innawoods.widget

import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.utils.DragListener
import com.midanor.innawoods.Item
import com.midanor.innawoods.MyGdxGame

/**
 * Inventory item drag handler.
 *
 * Methods, that are to be overridden - [dragStart], [dragCancel]
 */
abstract class ItemDragListener : DragListener() {
    private var currentTarget: ItemDragTarget? = null
    private var item: Item? = null

    /**
     * item comes from the subclass, and null aborts the drag. The item!! calls below assume drag
     * and dragStop only follow a non-null start.
     */
    final override fun dragStart(event: InputEvent?, x: Float, y: Float, pointer: Int) {
        item = dragStart(x, y)
        this.item?.let { item ->
            MyGdxGame.handItem = item
            // Forces the first drag() to send dragEnter, even over the target that was current
            // last time.
            currentTarget = null // force update current target under pointer
        } ?: cancel()
    }

    final override fun drag(event: InputEvent?, x: Float, y: Float, pointer: Int) {
        event?.let { event ->
            // update current drag target
            hitTarget(event)?.let { target ->
                if (target != currentTarget) {
                    // The new target is entered before the old one is exited.
                    target.dragEnter(item!!)
                    currentTarget?.dragExit(item!!)
                    currentTarget = target
                }
            } ?: run {
                currentTarget?.dragExit(item!!)
                currentTarget = null
            }
        }
    }

    final override fun dragStop(event: InputEvent?, x: Float, y: Float, pointer: Int) {
        event?.let { event ->
            currentTarget?.dragExit(item!!)
            MyGdxGame.handItem = null
            hitTarget(event)?.let { target ->
                if (target.dragDrop(item!!)) {
                    return
                }
            }
            // Reached when nothing is under the pointer or the target refused the item.
            dragCancel(item!!)
        }
    }

    /**
     * Called when user started dragging item from its place.
     *
     * Implementation must remove item from its initial place and return it.
     * Return `null` to cancel the drag.
     */
    abstract fun dragStart(x: Float, y: Float): Item?

    /**
     * Called when item drag had been stopped somewhere other than [ItemDragTarget],
     * or the target refused the item.
     *
     * Implementation must put item back to its initial place.
     */
    abstract fun dragCancel(item: Item)

    /**
     * Only the deepest touchable actor counts. If it is not itself a target, it returns null.
     */
    private fun hitTarget(event: InputEvent): ItemDragTarget? = event.stage.hit(event.stageX, event.stageY, true) as? ItemDragTarget
}
