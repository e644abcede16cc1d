/*
 * Small helpers for lenient integer parsing, resizing an Image to a new region, clearing the
 * screen to a packed colour, attaching click callbacks and summing floats.
 */
package com.midanor.innawoods

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Graphics
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable

/**
 * Returns null instead of throwing for any text that Integer.parseInt rejects.
 */
fun String.toIntOrNull(): Int? {
    try {
        return Integer.parseInt(this)
    } catch (e: NumberFormatException) {
        return null
    }

}

fun Image.setTexture(texture: TextureRegion?) {
    if (texture != null) {
        drawable = TextureRegionDrawable(texture)
        // Resizes the Image to the region's preferred size; the null branch keeps the current
        // size.
        setSize(prefWidth, prefHeight)
    } else {
        drawable = null
    }
}

fun Graphics.clearScreen(color: Long) {
    // Color(int) reads the value as RGBA8888 after toInt keeps the low 32 bits, so 0xFF0000FF
    // gives opaque red.
    val bgColor = Color(color.toInt())
    Gdx.gl.glClearColor(bgColor.r, bgColor.g, bgColor.b, bgColor.a)
    Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)
}

fun <Widget : Actor> Widget.onClick(listener: () -> Unit): ClickListener {
    val clickListener = object : ClickListener() {
        override fun clicked(event: InputEvent, x: Float, y: Float) {
            listener()
        }
    }
    addListener(clickListener)
    // Returned so the caller can pass it to removeListener.
    return clickListener
}

inline fun <T> Iterable<T>.sumBy(selector: (T) -> Float): Float {
    var sum = 0f
    for (element in this) {
        sum += selector(element)
    }
    return sum
}
