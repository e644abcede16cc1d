package com.midanor.innawoods.widget

import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup
import com.badlogic.gdx.scenes.scene2d.utils.Layout

/**
 * A [WidgetGroup] with basic layout logic: every child keeps its position and is sized to its preferred size.
 * All children in this group should be [Layout]s to receive proper layout method invocation.
 */
open class AbsoluteLayout : WidgetGroup() {

    /**
     * Only Layout children are resized; other actors keep their bounds as set. Bounds are applied
     * before layout() so the child lays out at its new size.
     */
    override fun layout() {
        for (child in children) {
            if (child is Layout) {
                child.setBounds(child.getX(), child.getY(), child.getPrefWidth(), child.getPrefHeight())
                child.layout()
            }
        }
    }

    /**
     * Re-running layout on move keeps children sized after the group is repositioned.
     */
    override fun positionChanged() {
        layout()
    }
}
