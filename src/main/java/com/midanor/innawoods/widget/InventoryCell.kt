/*
 * A scene2d Stack that holds the pile of items dropped into one inventory slot, and takes drops
 * through the ItemDragTarget callbacks. A drop goes to placeItem, which checks the cell's type and
 * capacity, evicts items as needed, pushes a new image onto items and lays the row out again;
 * takeItem pops the newest item. Each push and each pop notifies contentChangedListener after the
 * change. The select mask shows while a drag hovers over the cell, and the disabled mask shows
 * while enabled is false.
 */
package com.midanor.innawoods.widget

import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Stack
import com.badlogic.gdx.utils.Scaling
import com.midanor.innawoods.Assets
import com.midanor.innawoods.Item
import com.midanor.innawoods.ItemType
import com.midanor.innawoods.setTexture

/**
 * Inventory cell.
 */
class InventoryCell(val size: Size, val type: ItemType, private val assets: Assets) : Stack(), ItemDragTarget {
    /**
     * Called after each push in placeItem and after each pop in takeItem, including the pops that
     * placeItem makes to clear or trim the cell.
     */
    interface ContentChangedListener {
        fun onItemPlaced(item: Item)
        fun onItemTaken(item: Item)
    }

    /**
     * Width and height give a cell's preferred size; items carry a Size too, which
     * getMaxAmountOfItemsInCell matches against the cell's own.
     */
    enum class Size(val width: Float, val height: Float) {
        SMALL(70f, 70f),
        LARGE(144f, 70f),
        SECONDARY(144f, 105f),
        PRIMARY(292f, 138f)
    }

    /**
     * Smallest share of each image's width that the next image covers in reorderItems; the overlap
     * grows past it only when the row would not fit.
     */
    private val OVERLAP_RATIO = 0.4f

    /**
     * Pairs an item with the image actor added for it, so takeItem can remove the matching actor.
     */
    data class CellItem(val image: Image, val item: Item)

    var contentChangedListener: ContentChangedListener? = null

    /**
     * The top of the stack is the newest item; reorderItems lays images out left to right in push
     * order.
     */
    val items: java.util.Stack<CellItem> = java.util.Stack()
    val selectMask: Image = Image()
    val disabledMask: Image = Image()

    /**
     * The masks are added before any item image, so item images added later draw over them.
     */
    init {
        // The cell must be touchable so that stage.hit in ItemDragListener can return it as a drag
        // target.
        touchable = Touchable.enabled

        selectMask.drawable = assets.getNinePatch(Assets.Image.CELL_SELECT_MASK)
        selectMask.isVisible = false
        // The masks and item images ignore touch, so hits fall through to the cell itself rather
        // than a child actor.
        selectMask.touchable = Touchable.disabled
        addActor(selectMask)

        disabledMask.setTexture(assets.getTexture(Assets.Image.CELL_DISABLED_MASK))
        disabledMask.isVisible = false
        disabledMask.touchable = Touchable.disabled
        addActor(disabledMask)

    }

    override fun getPrefWidth(): Float = size.width

    override fun getPrefHeight(): Float = size.height

    override fun draw(batch: Batch?, parentAlpha: Float) {
        super.draw(batch, parentAlpha)
    }

    /**
     * Stack.layout sizes every child to fill the cell, so item bounds have to be set again
     * afterwards.
     */
    override fun layout() {
        super.layout()
        reorderItems()
    }

    override fun dragEnter(item: Item) {
        selectMask.isVisible = true
    }

    override fun dragExit(item: Item) {
        selectMask.isVisible = false
    }

    /**
     * A refused drop returns false, which makes the listener put the item back.
     */
    override fun dragDrop(item: Item): Boolean = placeItem(item, assets.getTexture(item))

    fun placeItem(item: Item, texture: TextureRegion): Boolean {
        // A typed cell takes only its own type; an Any cell also needs a nonzero capacity, so a
        // PRIMARY item dropped on a SMALL cell is refused.
        if ((type == ItemType.Any || item.type == type) && getMaxAmountOfItemsInCell(item) != 0) {

            // Sizes are never mixed: a LARGE item placed in a LARGE cell holding SMALL ones
            // empties the cell first, and each pop notifies the listener.
            if (items.size > 0 && items[0].item.size != item.size) {
                // items in the cell have a different size - clear the cell
                while (takeItem() != null);
            }
            // With a capacity of 4 and four items present, the newest is popped, so the new item
            // replaces it.
            if (items.size >= getMaxAmountOfItemsInCell(item)) {
                // cell is full - replace last item
                takeItem()
            }

            val image = Image(texture)
            image.touchable = Touchable.disabled
            // Keeps the texture at its natural size, which reorderItems reads back as prefWidth.
            image.setScaling(Scaling.none)
            addActor(image)

            items.push(CellItem(image, item))

            reorderItems()

            contentChangedListener?.onItemPlaced(item)

            return true
        }
        return false
    }

    fun takeItem(): Item? {
        if (items.isEmpty()) return null
        val item = items.pop()
        item.image.remove()
        reorderItems()
        contentChangedListener?.onItemTaken(item.item)
        return item.item
    }

    /**
     * PRIMARY and SECONDARY Any cells hold 1 item of any size; LARGE holds 4 SMALL or 1 LARGE;
     * SMALL holds 2 SMALL; any other pair gives 0, which placeItem treats as refusal.
     */
    private fun getMaxAmountOfItemsInCell(item: Item): Int {
        if (type == ItemType.Any) {
            when (size) {
                InventoryCell.Size.PRIMARY -> return 1
                InventoryCell.Size.SECONDARY -> return 1
                InventoryCell.Size.LARGE -> {
                    when (item.size) {
                        InventoryCell.Size.SMALL -> return 4
                        InventoryCell.Size.LARGE -> return 1
                        else -> Unit
                    }
                }
                InventoryCell.Size.SMALL -> {
                    when (item.size) {
                        InventoryCell.Size.SMALL -> return 2
                        else -> Unit
                    }
                }
            }
            return 0
        }
        // typed cells always hold a single item
        return 1
    }

    /**
     * Centers the images in a horizontal row, each overlapping the next by at least OVERLAP_RATIO
     * of its width.
     */
    private fun reorderItems() {
        if (items.empty()) return

        // Example: a LARGE cell (144 wide) with four 70-wide images. imagesWidth is 280 and
        // excessWidth is 136, so fitOverlap is 1 - 74/210 ≈ 0.648. fullWidth is
        // 280 - 3·70·0.648 ≈ 144, which fits the row exactly.
        val imagesWidth = items.map { it.image.prefWidth }.sum()

        // The last image is never covered, so its full width is left out when solving for the
        // overlap that makes the row fit.
        val lastImageWidth = items.last().image.prefWidth

        val excessWidth = imagesWidth - size.width
        val fitOverlap: Float
        if (excessWidth <= 0 || items.size == 1) {
            fitOverlap = 0f
        } else {
            fitOverlap = 1.0f - (
                    (size.width - lastImageWidth) / (imagesWidth - lastImageWidth)
                    )
        }
        // Example: two 70-wide images in a 70-wide cell give fitOverlap 1 - 0/70 = 1, so both
        // images sit at the same x.
        val overlap = Math.max(OVERLAP_RATIO, fitOverlap)

        val fullWidth = imagesWidth - items.dropLast(1).map { it.image.prefWidth * overlap }.sum()

        // Each image is also centered vertically within the cell's current height.
        var x = (width / 2 - fullWidth / 2)

        items.map { it.image }.forEach { image ->
            image.setBounds(x, height / 2 - image.prefHeight / 2, image.prefWidth, image.prefHeight)
            x += image.prefWidth - image.prefWidth * overlap
        }
    }

    /**
     * Toggling invalidates the layout, stops touch so the cell is no longer a hit target, and
     * shows the disabled mask; setting the same value does nothing.
     */
    var enabled: Boolean = true
        set(value) {
            if (field != value) {
                field = value
                invalidate()
                touchable = if (value) Touchable.enabled else Touchable.disabled
                disabledMask.isVisible = !value
            }
        }
}
