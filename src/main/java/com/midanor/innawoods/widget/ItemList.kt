/*
 * A vertically scrolling column of item images that setData rebuilds. Each image gets its own drag
 * listener, which starts an item drag only when the pointer has moved at least as far sideways as
 * vertically, so vertical motion is left to the pane for scrolling.
 */
package com.midanor.innawoods.widget

import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup
import com.midanor.innawoods.Assets
import com.midanor.innawoods.Item

/**
 * Inventory item list. Allows scrolling of all inventory items.
 */
class ItemList(private val assets: Assets) : ScrollPane(null) {
    private var listWidget: VerticalGroup

    init {
        listWidget = VerticalGroup()
        setWidget(listWidget)
        setScrollingDisabled(true, false)
        // Stops the pane from cancelling its children's touch focus when it begins scrolling.
        setCancelTouchFocus(false)
    }

    fun setData(list: List<Item>) {
        listWidget.clearChildren()
        list.forEach { item ->
            val image = ItemListImage(assets.getTexture(item))
            image.addListener(object : ItemDragListener() {
                override fun dragStart(x: Float, y: Float): Item? {
                    val dX = Math.abs(this.touchDownX - x)
                    val dY = Math.abs(this.touchDownY - y)
                    return if (dX >= dY) {
                        // Stops the pane's own drag so it does not scroll while the item moves; a
                        // null result makes ItemDragListener cancel the drag.
                        this@ItemList.cancel()
                        item
                    } else null
                }

                override fun dragCancel(item: Item) {
                }
            })
            listWidget.addActor(image)
        }
        // Returns to the top after the list is replaced.
        scrollY = 0f
        updateVisualScroll()
    }

    override fun getPrefWidth(): Float = 246f
}
