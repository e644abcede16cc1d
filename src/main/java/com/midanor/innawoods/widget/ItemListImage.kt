package com.midanor.innawoods.widget

import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.utils.Scaling

/**
 * Small version of inventory item image.
 *
 * Actually, it's just image with preferred width and height.
 */
class ItemListImage(texture: TextureRegion?) : Image(texture) {
    init {
        // Draws the texture at its own size inside the fixed 276×90 box instead of stretching it.
        setScaling(Scaling.none)
    }

    override fun getPrefWidth(): Float = 276f

    override fun getPrefHeight(): Float = 90f
}
