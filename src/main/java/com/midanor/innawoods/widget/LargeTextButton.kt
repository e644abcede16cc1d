/*
 * A text button whose layout size is fixed at 100 by 60, whatever its text or style.
 */
package com.midanor.innawoods.widget

import com.badlogic.gdx.scenes.scene2d.ui.TextButton

class LargeTextButton(text: String, style: TextButton.TextButtonStyle) : TextButton(text, style) {
    override fun getPrefHeight(): Float {
        return 60f
    }

    override fun getPrefWidth(): Float {
        return 100f
    }

}
