/*
 * Loads a texture atlas asynchronously, then builds the item catalogue from a semicolon-separated
 * CSV file. Icon, body-model, hands and head textures are found by atlas region names made from
 * fixed prefixes plus a texture or model name, with any .png suffix removed before lookup. Call
 * startLoading, poll update until it returns true, then call finishLoading. atlas and items are
 * lateinit, so every getter throws if it is used before that. getLogo works separately and blocks
 * until its texture is loaded.
 */
package com.midanor.innawoods

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.NinePatch
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable
import com.midanor.innawoods.widget.InventoryCell

class Assets {
    /**
     * Owns every loaded asset, and dispose releases the atlas and the logo together.
     */
    private val assetManager = AssetManager()
    private val itemsDir = "items"
    private val atlasName = "atlas/atlas.atlas"
    /**
     * Prefix for each item type's body-model region, with modelName appended: a Vest with model x
     * resolves to model/vest_/v_x. Any type not listed makes getBodyTexture throw.
     */
    private val itemModelMap = hashMapOf(
            ItemType.Headgear to "model/hat_/h_",
            ItemType.Mask to "model/mask_/m_",
            ItemType.Clothes to "model/body_/c_",
            ItemType.Eyewear to "model/eye_/e_",
            ItemType.Vest to "model/vest_/v_",
            ItemType.Backpack to "model/backpack_/b_",
            ItemType.Pouch to "model/pouch_/p_",
            ItemType.Weapon to "model/weapon_/w_"
    )
    private val MODEL_MAPPING_ARMED = "model/armed_/a_"
    private val MODEL_MAPPING_UNARMED = "model/unarmed_/u_"
    private val MODEL_MAPPING_HEAD = "model/head_/"
    /**
     * getHeadTexture indexes into this list, so the valid indices are 0 to 7.
     */
    val heads = listOf(
            "head_a.png",
            "head_b.png",
            "head_c.png",
            "head_d.png",
            "head_e.png",
            "head_f.png",
            "head_g.png",
            "head_h.png"
    )

    /**
     * Only queues the atlas; nothing loads until update or finishLoading drives the manager.
     */
    fun startLoading() {
        assetManager.load(atlasName, TextureAtlas::class.java)
    }

    lateinit var atlas: TextureAtlas
    lateinit var items: List<Item>

    /**
     * atlas must be assigned first, because building each item looks up its region in it.
     */
    fun finishLoading() {
        atlas = assetManager.get(atlasName)
        items = loadMetadata("items.csv")
    }

    /**
     * Advances loading by one step and returns true once every queued asset is loaded.
     */
    fun update(): Boolean {
        return assetManager.update()
    }

    fun dispose() {
        assetManager.dispose()
    }

    private fun loadMetadata(metadataFile: String): List<Item> {
        val metadata = Gdx.files.internal(metadataFile).readString()
        // Rows that buildItemFromRow rejects become null and are dropped, so bad rows shrink the
        // list instead of failing the load.
        return metadata.split("\n").map(::buildItemFromRow).filterNotNull()
    }

    /**
     * Columns are id;name;type;subtype;weight;texture;model. Rows starting with # and rows with
     * fewer than 7 columns are skipped silently, and extra columns are ignored. Each other
     * rejection prints the row.
     */
    private fun buildItemFromRow(row: String): Item? {
        if (row.startsWith("#")) return null
        val columns = row.split(";")
        if (columns.size < 7) return null
        val id = columns[0].toIntOrNull()
        if (id == null) {
            println("Missing id: $row")
            return null
        }
        val name = columns[1]
        val type = ItemType.values.find { it.name == columns[2] }
        if (type == null) {
            println("Missing type: $row")
            return null
        }
        // An unknown subtype, or a type with no subtype list, falls back to SubType.Any instead of
        // rejecting the row.
        val subType = ItemType.SubType.values[type]?.find { it.name == columns[3] } ?: ItemType.SubType.Any
        // A weight that does not parse becomes 0.
        val weight = columns[4].toIntOrNull() ?: 0
        val textureName = columns[5]
        if (textureName.isEmpty()) {
            println("Item without texture! $row")
            return null
        }
        val modelName = columns[6]
        // A texture a.png looks up the region items/a.
        val texture = atlas.findRegion(getTexturePath(textureName.removeSuffix(".png")))
        if (texture == null) {
            println("Missing texture: $textureName")
            return null
        }
        // Takes the first Size, in declaration order, whose width and height both fit the region,
        // so the enum's order decides which fitting size wins. A region larger than every size
        // rejects the item.
        val imageSize = InventoryCell.Size.values().firstOrNull { texture.regionWidth <= it.width && texture.regionHeight <= it.height }
        if (imageSize == null) {
            println("Couldn't determine item size: width: ${texture.regionWidth} height: ${texture.regionHeight}")
            return null
        }
        return Item(id, name, type, subType, weight, imageSize, textureName, modelName)
    }

    fun getTexture(item: Item): TextureRegion {
        return getRegion(getTexturePath(item))
    }

    fun getTexture(item: Image): TextureRegion {
        return getRegion(item.textureName)
    }

    fun getNinePatch(item: Image): NinePatchDrawable {
        val patch = atlas.createPatch(item.textureName.removeSuffix(".png"))
        return NinePatchDrawable(patch)
    }

    fun getBodyTexture(item: Item): TextureRegion {
        return getRegion(getBodyTexturePath(item))
    }

    fun getHandsTexture(item: Item, armed: Boolean): TextureRegion {
        return getRegion(getHandsTexturePath(item, armed))
    }

    fun getHeadTexture(index: Int): TextureRegion {
        return getRegion(MODEL_MAPPING_HEAD + heads[index])
    }

    private fun getRegion(textureName: String): TextureAtlas.AtlasRegion {
        // Strips .png, so Image names such as inventory.png and paths built with .png both resolve
        // to bare region names.
        return atlas.findRegion(textureName.removeSuffix(".png"))
    }

    private fun getTexturePath(item: Item): String {
        return "$itemsDir/${item.textureName}"
    }

    private fun getTexturePath(textureName: String): String {
        return "$itemsDir/$textureName"
    }

    private fun getBodyTexturePath(item: Item): String {
        // modelName gets .png appended here, and getRegion strips it again.
        val mapping = itemModelMap[item.type] ?: throw RuntimeException("Couldn't find mapping for $item")
        return mapping + "${item.modelName}.png"
    }

    private fun getHandsTexturePath(item: Item, armed: Boolean): String {
        // Hands regions exist only for Clothes items, and armed chooses between the a_ and u_
        // prefixes.
        if (item.type !is ItemType.Clothes) {
            throw RuntimeException("Expected ItemType.Clothes, got: ${item.type}")
        }
        return (if (armed) MODEL_MAPPING_ARMED else MODEL_MAPPING_UNARMED) + "${item.modelName}.png"
    }

    enum class Image(val textureName: String) {
        INVENTORY("inventory.png"),
        CELL_SELECT_MASK("cell_select_mask.png"),
        DEFAULT_ROUND_DARK("default_round_dark.png"),
        CELL_DISABLED_MASK("cell_disabled_mask.png"),
        TRIANGLE_LEFT("triangleleft.png"),
        MENU("menu.png"),
        CLOSE("close.png"),
        DELETE("delete.png"),
        LIST_BG("list_bg_mask.png"),
        BG("bg.png")
    }

    /**
     * finishLoading blocks until every asset queued in the manager is loaded, so if startLoading
     * has already run, the atlas also finishes here.
     */
    fun getLogo(): Texture {
        assetManager.load("logo.png", Texture::class.java)
        assetManager.finishLoading()
        return assetManager.get("logo.png", Texture::class.java)
    }
}
