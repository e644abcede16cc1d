/*
 * Draws a character as stacked layers, one Image per equipment slot; layers added later, ending
 * with the helmet, draw over earlier ones. addItem and removeItem set or clear the layer for an
 * item's type, using textures from assets. Clothes also change the hands layer, whose texture
 * depends on whether a weapon is held. setNaked restores the default body and hands, and setHead
 * chooses the head texture by index.
 */
package com.midanor.innawoods.widget

import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Stack
import com.midanor.innawoods.Assets
import com.midanor.innawoods.Item
import com.midanor.innawoods.ItemType
import com.midanor.innawoods.setTexture

/**
 * Model widget.
 */
class ModelWidget(private val assets: Assets) : Stack() {

    private val backpackImage = Image()
    private val bodyImage = Image()
    private val vestImage = Image()
    private val pouchImage = Image()
    private val headImage = Image()
    private val weaponImage = Image()
    private val handsImage = Image()
    private val maskImage = Image()
    private val eyesImage = Image()
    private val helmetImage = Image()

    /**
     * Only affects hands textures picked after it changes, so adding or removing a weapon on its
     * own does not redraw the hands.
     */
    private var armed = false

    init {
        addActor(backpackImage)
        addActor(bodyImage)
        addActor(vestImage)
        addActor(pouchImage)
        addActor(headImage)
        addActor(weaponImage)
        addActor(handsImage)
        addActor(maskImage)
        addActor(eyesImage)
        addActor(helmetImage)

        setNaked()
    }

    fun addItem(item: Item) {
        if (item.type is ItemType.Weapon) {
            armed = true
        }
        if (item.type == ItemType.Clothes) {
            setHands(assets.getHandsTexture(item, armed))
        }
        setItem(item.type, assets.getBodyTexture(item))
    }

    fun removeItem(item: Item) {
        if (item.type is ItemType.Weapon) {
            armed = false
        }
        // Removing clothes restores the naked body and hands instead of clearing the layer.
        if (item.type == ItemType.Clothes) {
            setNaked()
        } else {
            setItem(item.type, null)
        }
    }

    fun setHead(index: Int) {
        headImage.setTexture(assets.getHeadTexture(index))
    }

    private fun setNaked() {
        setHands(assets.getHandsTexture(Item.NAKED, armed))
        setItem(ItemType.Clothes, assets.getBodyTexture(Item.NAKED))
    }

    /**
     * Any item type not listed leaves every layer unchanged.
     */
    private fun setItem(itemType: ItemType, texture: TextureRegion?) {
        when (itemType) {
            ItemType.Backpack -> backpackImage.setTexture(texture)
            ItemType.Clothes -> bodyImage.setTexture(texture)
            ItemType.Vest -> vestImage.setTexture(texture)
            ItemType.Pouch -> pouchImage.setTexture(texture)
            ItemType.Mask -> maskImage.setTexture(texture)
            ItemType.Eyewear -> eyesImage.setTexture(texture)
            ItemType.Headgear -> helmetImage.setTexture(texture)
            ItemType.Weapon -> weaponImage.setTexture(texture)
            else -> Unit
        }
    }


    private fun setHands(texture: TextureRegion?) {
        handsImage.setTexture(texture)
    }

}
