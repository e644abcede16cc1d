/*
 * Drives the whole game the way a user does. Each test launches it, taps filter and action buttons
 * and drags between the item list and the inventory cells. It then checks cell contents, model
 * layers, save files or Android intents. The getters are recomputed on every access, so they
 * follow the stage as it changes. They depend on a fixed layout: stage actors are the main table,
 * the held-item image and the dialog layer, and the table's last child is the button scroll pane.
 * equip taps a filter button and drags a list image onto a cell; dragOut drags a cell back onto
 * the list.
 */
package com.midanor.innawoods

import android.content.Intent
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.midanor.innawoods.widget.Inventory
import com.midanor.innawoods.widget.InventoryCell
import com.midanor.innawoods.widget.ItemList
import com.midanor.innawoods.widget.ModelWidget
import com.midanor.innawoods.widget.SaveLoadWindow
import gldisplay.GlDisplay
import host.Game
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import org.robolectric.shadows.ShadowLog

/** The game's jobs, driven as a user drives them: touches on the game view, then frames. */
@RunWith(RobolectricTestRunner::class)
class GameTest {
    /**
     * Each getter walks the stage again on every use, so a widget replaced after a tap or load is
     * still found.
     */
    private val table get() = Game.stage.actors[0] as Table
    private val inventory get() = table.children.first { it is Inventory } as Inventory
    private val cells get() = inventory.children.filterIsInstance<InventoryCell>()
    private val model get() = inventory.children.first { it is ModelWidget } as ModelWidget
    /**
     * The list images are the children of the VerticalGroup inside ItemList, refilled whenever a
     * filter button is tapped.
     */
    private val listImages get() = ((table.children.first { it is ItemList } as ItemList).actor as VerticalGroup).children
    /**
     * Every child of the button column is cast to TextButton; the action and filter buttons all
     * live there.
     */
    private val buttons get() = ((table.children.last() as ScrollPane).actor as VerticalGroup).children.map { it as TextButton }
    /**
     * Null when the dialog layer is empty, which is how the tests tell that a dialog has closed.
     */
    private val dialog get() = (Game.stage.actors[2] as Table).children.firstOrNull() as SaveLoadWindow?
    private val saveLabels get() = ((dialog!!.children.last() as ScrollPane).actor as VerticalGroup).children.map { it as Table }
    /**
     * Only files ending in .iw in the local saves folder are counted.
     */
    private val saves get() = Gdx.files.local("saves").list(".iw")
    private val assets get() = MyGdxGame::class.java.getDeclaredField("assets").apply { isAccessible = true }.get(null) as Assets

    /** The button, scrolled into view in the button column. */
    private fun button(text: String): TextButton {
        val pane = table.children.last() as ScrollPane
        return buttons.first { it.text.toString() == text }.also {
            pane.scrollTo(it.x, it.y, it.width, it.height)
            // updateVisualScroll moves the pane to the target at once instead of animating. The
            // frame then lays it out, so the button's screen point is final before the tap.
            pane.updateVisualScroll()
            Game.frame()
        }
    }

    /**
     * Null when the image has no drawable. Otherwise the region is cast to an atlas region, giving
     * names such as "items/ammo".
     */
    private fun regionOf(image: Actor) = ((image as Image).drawable as TextureRegionDrawable?)?.region?.let { (it as TextureAtlas.AtlasRegion).name }

    /** Layers: 0 backpack, 1 body, 2 vest, 3 pouch, 4 head, 5 weapon, 6 hands, 7 mask, 8 eyes, 9 helmet. */
    private fun layer(index: Int) = regionOf(model.children[index])

    private fun equip(buttonText: String, cell: Int, listIndex: Int = 0) {
        Game.tap(button(buttonText))
        // screenPoint turns each actor into a screen position, so the drag travels through the
        // same touch path a finger would.
        Game.drag(Game.screenPoint(listImages[listIndex]), Game.screenPoint(cells[cell]))
    }

    /**
     * Each drag back onto the list removes one item; dragOut(3) on two Ammo boxes leaves one.
     */
    private fun dragOut(cell: Int) = Game.drag(Game.screenPoint(cells[cell]), Game.screenPoint(listImages[0]))

    private fun itemsIn(cell: Int) = cells[cell].items.map { it.item.name }

    @Test
    fun logoWhileLoadingThenTheMainScreenOnce() {
        Game.start()
        // The Crashlytics start line is logged under the Fabric tag during start, before loading
        // finishes.
        assertTrue(ShadowLog.getLogsForTag("Fabric").any { it.msg.contains("Crashlytics") })
        val game = Gdx.app.applicationListener as MyGdxGame
        val stage = MyGdxGame::class.java.getDeclaredField("stage").apply { isAccessible = true }.get(game) as Stage
        // While loading, the stage holds only a Container wrapping the logo Image.
        assertTrue((stage.actors.single() as Container<*>).actor is Image)
        Game.untilLoaded()
        // Extra frames after loading must not build the main screen again, so exactly one
        // Inventory is expected.
        repeat(3) { Game.frame() }
        assertEquals(listOf(true, true, true), listOf(stage.actors[0] is Table, stage.actors[1] is Image, stage.actors[2] is Table))
        assertEquals(1, table.children.count { it is Inventory })
    }

    @Test
    fun bannerShowsOnceLoadedAndAskedAndFollowsTheActivity() {
        val launcher = Game.start()
        val container = launcher.findViewById<View>(R.id.ad_container)!!
        // The banner container stays hidden until loading is done.
        assertEquals(View.GONE, container.visibility)
        Game.untilLoaded()
        assertEquals(View.VISIBLE, container.visibility)
        launcher.findViewById<View>(R.id.ad_close)!!.performClick()
        assertEquals(View.GONE, container.visibility)
        launcher.finish()
        GlDisplay.framesMeanwhile { Game.controller.pause().stop().destroy() }
        val banner = ShadowLog.getLogsForTag("Ads").map { it.msg }
        // Load requests are filtered out, so only the lifecycle order of resume, pause and destroy
        // is compared.
        assertEquals(listOf("Banner resumed", "Banner paused", "Banner destroyed"), banner.filter { it != "Banner load requested" })
    }

    @Test
    fun catalogueRowsBecomeItems() {
        Game.launch()
        // Twenty-five catalogue rows. The item with id 17 sits at index 16, matching rows kept in
        // order.
        assertEquals(25, assets.items.size)
        assertEquals(Item(17, "Assault rifle", ItemType.Weapon, ItemType.SubType.Assault, 4, InventoryCell.Size.PRIMARY, "assault.png", "assault"), assets.items[16])
        assertEquals(ItemType.SubType.Any, assets.items[0].subType)
    }

    @Test
    fun eachTypeAndWeaponSubtypeButtonFillsTheList() {
        Game.launch()
        // The expected filters are every type except Weapon, followed by the Weapon subtypes; the
        // list shows four action buttons before them.
        val expected = (ItemType.values - ItemType.Weapon).map { it.name } + ItemType.SubType.values.getValue(ItemType.Weapon).map { it.name }
        assertEquals(listOf("save", "load", "clear", "share") + expected, buttons.map { it.text.toString() })
        for (name in expected) {
            Game.tap(button(name))
            // A filter button matches items by either type name or subtype name.
            val items = assets.items.filter { it.type.name == name || it.subType.name == name }
            // Texture "assault.png" shows as region "items/assault", so list order must follow
            // catalogue order.
            assertEquals(name, items.map { "items/" + it.textureName.removeSuffix(".png") }, listImages.map { regionOf(it) })
        }
    }

    @Test
    fun dragFromTheListOntoACellAndOutOfIt() {
        Game.launch()
        equip("Ammo", 3)
        // Cell 3 takes a second Ammo box beside the first.
        equip("Ammo", 3)
        assertEquals(listOf("Ammo box", "Ammo box"), itemsIn(3))
        equip("Ammo", 0)
        // Cell 0 refuses Ammo and accepts the Helmet, as a typed cell does.
        assertEquals(emptyList<String>(), itemsIn(0))
        equip("Helmet", 0)
        assertEquals(listOf("Helmet"), itemsIn(0))
        dragOut(3)
        assertEquals(listOf("Ammo box"), itemsIn(3))
    }

    @Test
    fun containerItemsEnableTheirCells() {
        Game.launch()
        val vestCells = (12..17).map { cells[it] }
        // Cells 12 to 17 are disabled until the Vest is placed in cell 18.
        assertTrue(vestCells.none { it.enabled })
        equip("Vest", 18)
        assertTrue(vestCells.all { it.enabled })
        equip("Pouches", 22)
        equip("Bags", 32)
        // Pouches in 22 and Bags in 32 together enable cells 19 to 31.
        assertTrue((19..31).all { cells[it].enabled })
        dragOut(18)
        assertTrue(vestCells.none { it.enabled })
        // Removing the Vest disables only its own cells; the others stay enabled.
        assertTrue((19..31).all { cells[it].enabled })
    }

    @Test
    fun wornItemsDressTheModelAndHeadArrowsCycle() {
        Game.launch()
        // Layer 1 is the body and layer 6 the hands; both use the "nude" variant when nothing is
        // worn.
        assertEquals(listOf("model/body_/c_nude", "model/unarmed_/u_nude"), listOf(layer(1), layer(6)))
        equip("Clothes", 2)
        assertEquals(listOf("model/body_/c_camo", "model/unarmed_/u_camo"), listOf(layer(1), layer(6)))
        equip("Assault", 9)
        // A weapon switches the hands from the unarmed_ set to armed_, and the clothing suffix is
        // kept.
        assertEquals(listOf("model/weapon_/w_assault", "model/armed_/a_camo"), listOf(layer(5), layer(6)))
        equip("Helmet", 0)
        equip("Masks", 8)
        equip("Eyes", 7)
        equip("Vest", 18)
        equip("Pouches", 22)
        equip("Bags", 32)
        assertEquals(listOf("model/backpack_/b_ruck", "model/vest_/v_rig", "model/pouch_/p_utility", "model/mask_/m_balaclava", "model/eye_/e_goggles", "model/hat_/h_helmet"),
            listOf(0, 2, 3, 7, 8, 9).map { layer(it) })
        dragOut(2)
        // Taking the clothes off while armed keeps armed_ hands, now with the nude suffix.
        assertEquals(listOf("model/body_/c_nude", "model/armed_/a_nude"), listOf(layer(1), layer(6)))
        dragOut(9)
        // Removing the weapon empties layer 5 and returns the hands to unarmed_.
        assertEquals(listOf(null, "model/unarmed_/u_nude"), listOf(layer(5), layer(6)))

        // Inventory children 2 and 3 are the left and right head arrows.
        val left = inventory.children[2]
        val right = inventory.children[3]
        Game.tap(left)
        // One left step gives head_h; two right steps from there give head_b.
        assertEquals("model/head_/head_h", layer(4))
        Game.tap(right)
        Game.tap(right)
        assertEquals("model/head_/head_b", layer(4))
    }

    @Test
    fun theHeldItemFollowsThePointerUntilDropped() {
        Game.launch()
        val hand = Game.stage.actors[1] as Image
        Game.tap(button("Ammo"))
        val from = Game.screenPoint(listImages[0])
        val to = Game.screenPoint(cells[3])
        Game.touch(MotionEvent.ACTION_DOWN, from)
        // A 40-pixel move starts the drag, and the hand image then shows the held item.
        Game.touch(MotionEvent.ACTION_MOVE, Vector2(from.x + 40f, from.y))
        assertEquals("items/ammo", regionOf(hand))
        Game.touch(MotionEvent.ACTION_MOVE, to)
        // The held image's screen position follows the pointer to within one pixel.
        assertEquals(Game.screenPoint(hand).x, to.x, 1f)
        assertEquals(Game.screenPoint(hand).y, to.y, 1f)
        Game.touch(MotionEvent.ACTION_UP, to)
        // Dropping clears the hand image and places the item in the cell under the pointer.
        assertNull(hand.drawable)
        assertEquals(listOf("Ammo box"), itemsIn(3))
    }

    @Test
    fun saveDialogCreatesOverwritesDeletesAndCloses() {
        Game.launch()
        equip("Helmet", 0)
        Game.tap(button("save"))
        // With no save files, the dialog lists only the "Create new..." row.
        assertEquals(listOf("Create new..."), saveLabels.map { (it.children[0] as Label).text.toString() })
        Game.tap(saveLabels.last())
        assertEquals(1, saves.size)
        // The new save records cell 0 holding the Helmet's id 8.
        assertTrue(saves[0].readString().contains("\"items\":[8]"))
        assertEquals(2, saveLabels.size)
        dragOut(0)
        // Tapping an existing save overwrites it with the now empty cell and closes the dialog.
        Game.tap(saveLabels.first())
        assertNull(dialog)
        assertTrue(saves[0].readString().contains("\"items\":[]"))
        Game.tap(button("save"))
        // Child 1 of a save row deletes that file; the dialog stays open with only the create row
        // left.
        Game.tap(saveLabels.first().children[1])
        assertEquals(0, saves.size)
        assertEquals(1, saveLabels.size)
        // Child 1 of the dialog is its close control.
        Game.tap(dialog!!.children[1])
        assertNull(dialog)
    }

    @Test
    fun loadDialogLoadsAPickedSave() {
        Game.launch()
        // Empty objects fill every cell after the first four, so the file has one entry per cell.
        val rest = List(cells.size - 4) { "{}" }.joinToString(",")
        Gdx.files.local("saves/kit.iw").writeString(
            "{\"version\":1,\"cells\":[{\"items\":[8]},{},{\"items\":[4]},{\"items\":[1,999]},$rest]}", false)
        // The Radio placed in cell 3 before loading must be replaced, not kept, by the load.
        equip("Radio", 3)
        Game.tap(button("load"))
        Game.tap(saveLabels.single())
        assertNull(dialog)
        // Ids 8, 4 and 1 load as Helmet, Camo suit and Ammo box; the unknown 999 is dropped.
        assertEquals(listOf(listOf("Helmet"), listOf(), listOf("Camo suit"), listOf("Ammo box")), (0..3).map { itemsIn(it) })
        // A load also dresses the model, as a drag does.
        assertEquals("model/body_/c_camo", layer(1))
    }

    @Test
    fun clearEmptiesEveryCell() {
        Game.launch()
        equip("Helmet", 0)
        equip("Vest", 18)
        equip("Ammo", 12)
        Game.tap(button("clear"))
        assertTrue(cells.all { it.items.isEmpty() })
    }

    @Test
    fun shareSendsAScreenshotOfTheInventory() {
        val launcher = Game.launch()
        Game.tap(button("share"))
        val chooser = shadowOf(launcher).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to "image/png", send.action to send.type)
        val png = launcher.contentResolver.openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!)!!.use { it.readBytes() }
        // Bytes 1 to 3 of a PNG signature spell "PNG".
        assertEquals("PNG", String(png, 1, 3))
        // Bytes 16 to 23 hold the IHDR width and height as big-endian ints, ByteBuffer's default
        // order.
        val size = ByteBuffer.wrap(png, 16, 8).let { it.int to it.int }
        val scale = Game.stage.viewport.screenHeight / Game.stage.viewport.worldHeight
        // The image is the inventory alone: its size in world units times the screen-to-world
        // scale, to within one pixel.
        assertEquals((inventory.width * scale).toDouble(), size.first.toDouble(), 1.0)
        assertEquals((inventory.height * scale).toDouble(), size.second.toDouble(), 1.0)
    }
}
