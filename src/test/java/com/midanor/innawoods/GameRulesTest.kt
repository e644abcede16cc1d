/*
 * Checks the game's item and inventory rules directly, without touches. Each test launches the
 * game under Robolectric and pulls the shared Assets catalogue out of MyGdxGame by reflection. It
 * then calls Assets row parsing, InventoryCell placement and Inventory save/load itself. The
 * helpers look items up by name in that catalogue, so every name used must match a catalogue row.
 * Cells built here write each placed and taken item to a log through their content listener, which
 * lets the tests check the order of replacements.
 */
package com.midanor.innawoods

import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.midanor.innawoods.widget.Inventory
import com.midanor.innawoods.widget.InventoryCell
import com.midanor.innawoods.widget.InventoryCell.Size
import host.Game
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the game's jobs rest on: catalogue rows, cell rules, save versions. */
@RunWith(RobolectricTestRunner::class)
class GameRulesTest {
    /**
     * Set again before every test, so each test reads the catalogue of the game that launch just
     * started.
     */
    private lateinit var assets: Assets

    @Before
    fun launch() {
        Game.launch()
        // The field is read with a null receiver, so it is a static field of MyGdxGame; the lookup
        // comes after Game.launch.
        assets = MyGdxGame::class.java.getDeclaredField("assets").apply { isAccessible = true }.get(null) as Assets
    }

    /**
     * Throws NoSuchElementException when no catalogue item has that name, which fails the test at
     * the lookup rather than at the assertion.
     */
    private fun item(name: String) = assets.items.first { it.name == name }

    /**
     * The log defaults to a fresh list nobody reads, so only tests that pass their own list see
     * the placed and taken entries.
     */
    private fun cell(size: Size, type: ItemType = ItemType.Any, log: MutableList<String> = mutableListOf()) =
        InventoryCell(size, type, assets).apply {
            contentChangedListener = object : InventoryCell.ContentChangedListener {
                // Entries read "+Name" for a placement and "-Name" for a removal, in the order the
                // cell reports them.
                override fun onItemPlaced(item: Item) { log += "+" + item.name }
                override fun onItemTaken(item: Item) { log += "-" + item.name }
            }
        }

    /**
     * Returns placeItem's Boolean, so a refused item gives false and leaves the cell unchanged.
     */
    private fun InventoryCell.place(name: String) = placeItem(item(name), assets.getTexture(item(name)))

    private fun InventoryCell.names() = items.map { it.item.name }

    @Test
    fun catalogueRowsThatAreSkippedAndTheirFallbacks() {
        // A fresh Assets whose atlas holds only the knife and huge regions, so any row naming
        // another texture finds no region.
        val rows = Assets()
        val page = assets.atlas.textures.first()
        rows.atlas = TextureAtlas().apply {
            addRegion("items/knife", page, 0, 0, 64, 30)
            addRegion("items/huge", page, 0, 0, 300, 140)
        }
        // buildItemFromRow is private, so it is reached by reflection; it returns null for every
        // row it skips.
        val build = Assets::class.java.getDeclaredMethod("buildItemFromRow", String::class.java).apply { isAccessible = true }
        fun row(text: String) = build.invoke(rows, text) as Item?
        for (skipped in listOf("#1;Knife;Weapon;Melee;0;knife.png;", "1;Knife;Weapon;Melee;0;knife.png", "x;Knife;Weapon;Melee;0;knife.png;",
                "1;Knife;Sword;Melee;0;knife.png;", "1;Knife;Weapon;Melee;0;;", "1;Knife;Weapon;Melee;0;spoon.png;", "1;Huge;Other;;0;huge.png;", "")) {
            // Each rejected row breaks one rule: a leading #, no trailing field, a non-numeric id,
            // an unknown type, an empty texture, or a texture missing from the atlas. The Huge row
            // and the empty string are also rejected. The row text is the assertion message, so a
            // failure names the row.
            assertNull(skipped, row(skipped))
        }
        // Fallbacks rather than rejection: the subtype Axe becomes SubType.Any, the non-numeric
        // "heavy" becomes 0 and the trailing "extra" field is ignored. The 64x30 knife region
        // gives Size.SMALL.
        assertEquals(Item(1, "Knife", ItemType.Weapon, ItemType.SubType.Any, 0, Size.SMALL, "knife.png", ""), row("1;Knife;Weapon;Axe;heavy;knife.png;;extra"))
        // A subtype that exists for the type is kept as given.
        assertEquals(ItemType.SubType.Melee, row("2;Knife;Weapon;Melee;3;knife.png;")!!.subType)
    }

    @Test
    fun typedCellsTakeTheirTypeOnlyAndHoldOne() {
        val log = mutableListOf<String>()
        val helmet = cell(Size.SMALL, ItemType.Headgear, log)
        // An Ammo box is not Headgear, so it is refused and nothing reaches the log.
        assertFalse(helmet.place("Ammo box"))
        assertTrue(helmet.place("Helmet"))
        // A typed cell holds one item: the second Helmet still succeeds, because the first is
        // taken out before the new one goes in, as the log order shows.
        assertTrue(helmet.place("Helmet"))
        assertEquals(listOf("Helmet"), helmet.names())
        assertEquals(listOf("+Helmet", "-Helmet", "+Helmet"), log)
        val primary = cell(Size.PRIMARY, ItemType.Weapon)
        assertTrue(primary.place("Knife"))
        // Replacement happens even when the new weapon differs from the one held.
        assertTrue(primary.place("Launcher"))
        assertEquals(listOf("Launcher"), primary.names())
    }

    @Test
    fun anyCellsHoldBySizeReplaceTheNewestAndNeverMixSizes() {
        val small = cell(Size.SMALL)
        // The Radio does not fit a SMALL cell at all.
        assertFalse(small.place("Radio"))
        listOf("Ammo box", "Bandage", "Compass").forEach { assertTrue(small.place(it)) }
        // A SMALL cell holds two small items. The third placement replaces the newest one
        // (Bandage), not the oldest.
        assertEquals(listOf("Ammo box", "Compass"), small.names())

        val log = mutableListOf<String>()
        val large = cell(Size.LARGE, log = log)
        // A Pistol is refused by a LARGE cell.
        assertFalse(large.place("Pistol"))
        listOf("Ammo box", "Bandage", "Compass", "Ration", "Goggles").forEach { assertTrue(large.place(it)) }
        // A LARGE cell holds four small items; the fifth (Goggles) replaces Ration, the newest.
        assertEquals(listOf("Ammo box", "Bandage", "Compass", "Goggles"), large.names())
        log.clear()
        assertTrue(large.place("Radio"))
        assertEquals(listOf("Radio"), large.names())
        // A large item empties the cell first, newest to oldest, and only then goes in, so the log
        // ends with the single "+Radio".
        assertEquals(listOf("-Goggles", "-Compass", "-Bandage", "-Ammo box", "+Radio"), log)
        assertEquals("Radio", large.takeItem()!!.name)
        // takeItem gives the single item back, then null once the cell is empty.
        assertNull(large.takeItem())

        val secondary = cell(Size.SECONDARY)
        assertTrue(secondary.place("Pistol"))
        // Sizes never mix: the Ammo box replaces the Pistol instead of sitting beside it.
        assertTrue(secondary.place("Ammo box"))
        assertEquals(listOf("Ammo box"), secondary.names())
    }

    @Test
    fun loadIgnoresOtherSaveVersionsAndUnknownItems() {
        // The Inventory is found among the children of the stage's first actor, the main table.
        val inventory = (Game.stage.actors[0] as Table).children.first { it is Inventory } as Inventory
        val cells = inventory.children.filterIsInstance<InventoryCell>()
        // A baseline save, taken before this test places any item.
        val empty = inventory.save()
        cells[0].place("Helmet")
        val saved = inventory.save()
        inventory.clearCells()
        // With the version raised to 2, load ignores the whole save, so after clearCells the state
        // matches the baseline.
        inventory.load(saved.replace("\"version\":1", "\"version\":2"))
        assertEquals(empty, inventory.save())
        // The Helmet's id list [8] gains the unknown id 999. Load drops only that id, so the
        // result saves exactly as before.
        inventory.load(saved.replace("[8]", "[8,999]"))
        assertEquals(saved, inventory.save())
    }
}
