/*
 * Builds a fixed equipment screen: a background image, a character model with a selectable head,
 * and a set of item cells placed at absolute coordinates. Each cell reports placed and taken items
 * through a listener. Items whose type matches their cell's type update the model, and vest, pouch
 * and backpack cells also enable or disable their own storage cells. The order in which cells are
 * added fixes their index in the `cells` list, and save and load rely on that index, so reordering
 * the `addCell` calls changes how saved data maps back onto cells.
 */
package com.midanor.innawoods.widget

import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.google.gson.Gson
import com.midanor.innawoods.Assets
import com.midanor.innawoods.Item
import com.midanor.innawoods.ItemType

class Inventory(val assets: Assets) : AbsoluteLayout() {

    private val bgImage = Image(assets.getTexture(Assets.Image.INVENTORY))
    private val modelWidget = ModelWidget(assets)

    /**
     * Holds every cell in creation order; this index is the only link between a cell and its entry
     * in saved data.
     */
    private val cells = ArrayList<InventoryCell>()

    /**
     * Index into `assets.heads` for the head shown on the model; `switchHead` wraps it around.
     */
    private var headIndex = 0

    private val SAVE_VERSION = 1

    init {
        addActor(bgImage)
        modelWidget.setPosition(96f, 263f)
        modelWidget.setHead(headIndex)
        addActor(modelWidget)

        val headButtonLeft = Image(assets.getTexture(Assets.Image.TRIANGLE_LEFT))
        headButtonLeft.setPosition(83f, 266f)
        addActor(headButtonLeft)
        headButtonLeft.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent, x: Float, y: Float) = switchHead(-1)
        })
        // The right arrow reuses the left triangle texture, mirrored horizontally.
        val rightTexture = TextureRegion(assets.getTexture(Assets.Image.TRIANGLE_LEFT))
        rightTexture.flip(true, false)
        val headButtonRight = Image(rightTexture)
        headButtonRight.setPosition(209f, 266f)
        addActor(headButtonRight)
        headButtonRight.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent, x: Float, y: Float) = switchHead(1)
        })
        addCell(ItemType.Headgear, 4f, 433f)
        addCell(ItemType.Armor, 4f, 351f)
        val clothesCell = addCell(ItemType.Clothes, 4f, 269f)
        addCell(ItemType.Any, 4f, 187f)
        addCell(ItemType.Any, 86f, 187f)
        addCell(ItemType.Any, 168f, 187f)
        addCell(ItemType.Any, 250f, 187f)

        addCell(ItemType.Eyewear, 90f, 515f)
        addCell(ItemType.Mask, 164f, 515f)
        // The primary weapon cell gets the clothes cell as its only dependent, so weapon changes
        // can reach the clothes model through `dependentCells[0]`.
        addCell(ItemType.Weapon, 15f, 4f, InventoryCell.Size.PRIMARY, listOf(clothesCell))
        addCell(ItemType.Weapon, 332f, 4f, InventoryCell.Size.SECONDARY)
        addCell(ItemType.Weapon, 480f, 4f, InventoryCell.Size.SECONDARY)

        // Vest: 4 small + 2 large
        val vestCells = (0..3).mapTo(arrayListOf()) { i ->
            addCell(ItemType.Any, 332f + 74f * i, 507f)
        }
        // Small vest cells sit at x = 332, 406, 480 and 554; the two large cells go on the row
        // below.
        vestCells += addCell(ItemType.Any, 332f, 433f, InventoryCell.Size.LARGE)
        vestCells += addCell(ItemType.Any, 480f, 433f, InventoryCell.Size.LARGE)
        // Storage cells start disabled and only become enabled once the matching container item is
        // placed in its slot.
        vestCells.forEach { it.enabled = false }
        addCell(ItemType.Vest, 258f, 433f, dependentCells = vestCells)

        // Pouch: 2 small + 1 large
        val pouchCells = arrayListOf<InventoryCell>()
        pouchCells += addCell(ItemType.Any, 332f, 351f)
        pouchCells += addCell(ItemType.Any, 406f, 351f)
        pouchCells += addCell(ItemType.Any, 480f, 351f, InventoryCell.Size.LARGE)
        pouchCells.forEach { it.enabled = false }
        addCell(ItemType.Pouch, 258f, 351f, dependentCells = pouchCells)

        // Backpack: 6 small + 3 large
        val backpackCells = arrayListOf<InventoryCell>()
        (0..2).forEach { i ->
            backpackCells += addCell(ItemType.Any, 332f, 269f - 74f * i)
            // Three rows at y = 269, 195 and 121, each with two small cells and one large cell.
            backpackCells += addCell(ItemType.Any, 406f, 269f - 74f * i)
            backpackCells += addCell(ItemType.Any, 480f, 269f - 74f * i, InventoryCell.Size.LARGE)
        }
        backpackCells.forEach { it.enabled = false }
        addCell(ItemType.Backpack, 258f, 269f, dependentCells = backpackCells)
    }

    /**
     * Wraps in both directions; with three heads, index 2 plus 1 becomes 0, and index 0 minus 1
     * becomes 2.
     */
    private fun switchHead(direction: Int) {
        headIndex += direction
        headIndex = when {
            headIndex < 0 -> assets.heads.size - 1
            headIndex > assets.heads.size - 1 -> 0
            else -> headIndex
        }
        modelWidget.setHead(headIndex)
    }

    override fun getPrefWidth() = bgImage.prefWidth

    override fun getPrefHeight() = bgImage.prefHeight

    /**
     * Creates a cell, wires its content listener and drag listener, adds it as a child and appends
     * it to `cells`, which sets its save index.
     */
    private fun addCell(type: ItemType, x: Float, y: Float, size: InventoryCell.Size = InventoryCell.Size.SMALL, dependentCells: List<InventoryCell> = emptyList()): InventoryCell {
        val cell = InventoryCell(size, type, assets)
        cell.setPosition(x, y)
        cell.contentChangedListener = object : InventoryCell.ContentChangedListener {
            override fun onItemPlaced(item: Item) {
                // Items in `Any` cells never match a typed cell, so only items that sit in their
                // own typed slot affect the model or dependent cells.
                if (item.hasModel() && item.type == cell.type) {
                    // Weapons reach the model only from the PRIMARY cell; the secondary weapon
                    // cells leave the model unchanged.
                    when {
                        (item.type != ItemType.Weapon || size == InventoryCell.Size.PRIMARY) -> modelWidget.addItem(item)
                    }
                    // Custom logic for some cells
                    if (dependentCells.isNotEmpty()) {
                        when (item.type) {
                            // Only the primary weapon cell has dependents among weapon cells;
                            // after the weapon change, it re-applies the clothes item to the
                            // model.
                            ItemType.Weapon -> updateClothesModel(dependentCells[0], item)
                            ItemType.Backpack,
                            ItemType.Pouch,
                            ItemType.Vest -> setCellsEnabled(dependentCells, true)
                            else -> Unit
                        }
                    }
                }
            }

            override fun onItemTaken(item: Item) {
                // Mirrors `onItemPlaced`: it removes the model item and disables the container's
                // storage cells.
                if (item.hasModel() && item.type == cell.type) {
                    when {
                        (item.type != ItemType.Weapon || size == InventoryCell.Size.PRIMARY) -> modelWidget.removeItem(item)
                    }
                    // Custom logic for some cells
                    if (dependentCells.isNotEmpty()) {
                        when (item.type) {
                            ItemType.Weapon -> updateClothesModel(dependentCells[0], item)
                            ItemType.Backpack,
                            ItemType.Pouch,
                            ItemType.Vest -> setCellsEnabled(dependentCells, false)
                            else -> Unit
                        }
                    }
                }
            }
        }

        cell.addListener(object : ItemDragListener() {

            override fun dragStart(x: Float, y: Float): Item? {
                // The item leaves the cell as soon as a drag begins; since `dragCancel` does
                // nothing, the cell does not take it back here.
                return cell.takeItem()
            }

            override fun dragCancel(item: Item) = Unit
        })
        addActor(cell)
        cells += cell
        return cell
    }

    private fun setCellsEnabled(cells: List<InventoryCell>, enabled: Boolean) {
        cells.forEach { it.enabled = enabled }
    }

    /**
     * Uses the first item in the clothes cell, or `Item.NAKED` when that cell is empty.
     */
    private fun updateClothesModel(clothesCell: InventoryCell, newItem: Item) {
        if (clothesCell.items.isNotEmpty()) {
            modelWidget.addItem(clothesCell.items[0].item)
        } else {
            modelWidget.addItem(Item.NAKED)
        }
    }

    /**
     * Each cell becomes a list of item ids, in the cell's item order, and the whole list is tagged
     * with SAVE_VERSION.
     */
    fun save(): String {
        val cellInfos = cells.map { cell ->
            InventoryCellInfo(cell.items.map { it.item.id })
        }
        val gson = Gson()
        return gson.toJson(InventoryInfo(SAVE_VERSION, cellInfos))
    }

    fun load(data: String) {
        val gson = Gson()

        // First query save version
        val versionInfo: VersionInfo = gson.fromJson(data, VersionInfo::class.java)
        // A missing or different version leaves the inventory unchanged.
        if (versionInfo.version == null || versionInfo.version != SAVE_VERSION) {
            return
        }

        // Entries are matched to cells by position, so entry idx fills the idx-th created cell.
        val info: InventoryInfo = gson.fromJson(data, InventoryInfo::class.java)
        cells.forEachIndexed { idx, cell ->
            info.cells[idx].items?.forEach { itemId ->
                val item = assets.items.firstOrNull { it.id == itemId }
                // Ids that match no item in `assets.items` are silently skipped.
                if (item != null) {
                    // Items are added on top of whatever the cell already holds; call `clearCells`
                    // first to replace the contents.
                    cell.placeItem(item, assets.getTexture(item))
                }
            }
        }
    }

    /**
     * Takes items one at a time until a cell reports null, so cells holding several items are
     * fully emptied and each removal fires `onItemTaken`.
     */
    fun clearCells() {
        cells.forEach { cell ->
            while (cell.takeItem() != null) {
            }
        }
    }

    /**
     * The version is nullable so that data without a version field parses to null instead of
     * failing.
     */
    private data class VersionInfo(val version: Int?)
    private data class InventoryInfo(
            val version: Int,
            val cells: List<InventoryCellInfo>
    )
    /**
     * The list is nullable because Gson leaves it null when the field is absent.
     */
    private data class InventoryCellInfo(
            val items: List<Int>?
    )

}
