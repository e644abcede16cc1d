/*
 * Shows a logo while assets load, then builds a screen for editing an inventory. The screen has an
 * inventory grid, an item list filtered by type or weapon subtype, and a scrollable column of
 * action and filter buttons. render polls assets.update() each frame and calls createInterface
 * once loading is done. After that it moves the hand image to follow the pointer. handItem's
 * setter writes to handWidget, so it must not be set before createInterface has run, or the
 * lateinit access throws.
 */
package com.midanor.innawoods

import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.files.FileHandle
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.PixmapIO
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.ScreenUtils
import com.badlogic.gdx.utils.viewport.ExtendViewport
import com.badlogic.gdx.utils.viewport.ScreenViewport
import com.midanor.innawoods.widget.Inventory
import com.midanor.innawoods.widget.ItemList
import com.midanor.innawoods.widget.LargeTextButton
import com.midanor.innawoods.widget.SaveLoadWindow

import java.io.File
import java.nio.Buffer

class MyGdxGame(private val adHandler: AdHandler, private val shareService: MyGdxGame.ImageShareService) :
    ApplicationAdapter() {

    /**
     * Picks how createInterface frames the table: PHONE uses a full-screen textured background and
     * an ExtendViewport, while TABLET centers a nine-patch panel in the stage.
     */
    enum class ScreenLayout {
        PHONE,
        TABLET
    }

    enum class State {
        LOADING,
        LOADED
    }

    private lateinit var screenLayout: ScreenLayout
    private lateinit var skin: Skin
    private lateinit var stage: Stage
    private lateinit var inventory: Inventory
    private lateinit var itemList: ItemList
    /**
     * Moves from LOADING to LOADED only once, in render, which keeps createInterface from running
     * a second time.
     */
    private var state: State = MyGdxGame.State.LOADING
    private var savedString: String? = null
    private lateinit var table: Table
    private lateinit var dialogContainer: Table
    private val tempVec = Vector2()


    companion object {
        private const val PADDING: Float = 4f
        // Virtual world size for the phone ExtendViewport; the height gets 2 * PADDING added, so
        // 589 + 8 = 597 units.
        private const val CONTENT_WIDTH: Float = 981f
        private const val CONTENT_HEIGHT: Float = 589f

        // Held in the companion so the handItem setter can reach them; assets is set in create and
        // handWidget in createInterface.
        private lateinit var assets: Assets
        private lateinit var handWidget: Image

        var handItem: Item? = null
            set(value) {
                field = value
                // A non-null item gets its texture from assets; null clears the drawable, and
                // processMouse then stops moving the widget.
                value?.let { handWidget.setTexture(assets.getTexture(it)) } ?: run { handWidget.drawable = null }
            }
    }

    override fun create() {
        screenLayout = MyGdxGame.ScreenLayout.PHONE

        stage = Stage(ScreenViewport())

        assets = Assets()

        // make stub stage
        val image = Image(assets.getLogo())
        // The centered, stage-filling container keeps the logo in the middle while loading runs.
        val container = Container(image)
        container.center()
        container.setFillParent(true)
        stage.addActor(container)

        // Starts the asynchronous load that render polls through assets.update().
        assets.startLoading()
    }

    fun createInterface() {
        // Removes the logo stub before the real UI is added.
        stage.root.clearChildren()
        if (screenLayout === MyGdxGame.ScreenLayout.PHONE) {
            // Keeps at least 981x597 world units visible and extends one axis for other aspect
            // ratios; the viewport is updated at once because resize is not called when it is
            // replaced.
            stage.viewport = ExtendViewport(CONTENT_WIDTH, CONTENT_HEIGHT + 2 * PADDING)
            stage.viewport.update(Gdx.graphics.width, Gdx.graphics.height, true)
        }

        skin = Skin(Gdx.files.internal("atlas/atlas.json"))

        Gdx.input.inputProcessor = stage

        // From here the backend renders on demand, such as on input events, rather than every
        // frame.
        Gdx.graphics.isContinuousRendering = false

        assets.finishLoading()

        adHandler.showAd()

        // create UI
        table = object : Table() {
            // A fixed preferred height lets the centering outer table in TABLET size this table to
            // the content height, whatever its children ask for.
            override fun getPrefHeight(): Float {
                return CONTENT_HEIGHT
            }
        }

        if (screenLayout === MyGdxGame.ScreenLayout.TABLET) {
            val bg = assets.getNinePatch(Assets.Image.LIST_BG)
            table.background = bg
            val outer = Table()
            outer.setFillParent(true)
            outer.center()
            outer.add(table)
            stage.addActor(outer)
        } else {
            val bgTexture = assets.getTexture(Assets.Image.BG)
            val backgroundTextureRegion = TextureRegionDrawable(bgTexture)
            table.background = backgroundTextureRegion
            table.setFillParent(true)
            stage.addActor(table)
        }

        // Add layout inventory, things, weapons
        inventory = Inventory(assets)
        table.add(inventory).pad(PADDING)


        itemList = ItemList(assets)
        table.add(itemList).width(246f)

        // Every item type except Weapon gets one filter button; Weapon is replaced by one button
        // per weapon subtype below.
        val rightPanelList = ItemType.values.minus(ItemType.Weapon)

        val buttonList = VerticalGroup()
        buttonList.pad(PADDING, 0f, PADDING, 0f)
        buttonList.fill()
        val buttonStyle = skin.get("dark", TextButton.TextButtonStyle::class.java)
        val saveButton = LargeTextButton("save", buttonStyle)
        saveButton.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent, x: Float, y: Float) {
                onSaveClicked()
            }
        })
        buttonList.addActor(saveButton)
        buttonList.addActor(LargeTextButton("load", buttonStyle).apply {
            addListener(object : ClickListener() {
                override fun clicked(event: InputEvent, x: Float, y: Float) {
                    onLoadClicked()
                }
            })
        })
        buttonList.addActor(LargeTextButton("clear", buttonStyle).apply {
            addListener(object : ClickListener() {
                override fun clicked(event: InputEvent, x: Float, y: Float) {
                    onClearClicked()
                }
            })
        })
        buttonList.addActor(LargeTextButton("share", buttonStyle).apply {
            addListener(object : ClickListener() {
                override fun clicked(event: InputEvent, x: Float, y: Float) {
                    onShareClicked()
                }
            })
        })
        val rightPanelStyle = skin.get(TextButton.TextButtonStyle::class.java)
        for (type in rightPanelList) {
            val button = LargeTextButton(type.name, rightPanelStyle)
            button.addListener(object : ClickListener() {
                override fun clicked(event: InputEvent?, x: Float, y: Float) {
                    showItemType(type)
                }
            })
            buttonList.addActor(button)
        }

        // If no subtypes are registered for Weapon, the safe call adds no buttons.
        ItemType.SubType.values[ItemType.Weapon]?.forEach {
            val button = LargeTextButton(it.name, rightPanelStyle)
            button.addListener(object : ClickListener() {
                override fun clicked(event: InputEvent?, x: Float, y: Float) {
                    showSubType(it)
                }
            })
            buttonList.addActor(button)
        }
        val buttonScrollPane = ScrollPane(buttonList)
        // Only vertical scrolling is allowed, so the button column keeps a fixed width.
        buttonScrollPane.setScrollingDisabled(true, false)
        table.add(buttonScrollPane).pad(0f, PADDING, 0f, PADDING)

        showItemType(ItemType.values[0])
        // Added after the table so it draws on top; with touch disabled, clicks go through it to
        // the widgets underneath.
        handWidget = Image()
        handWidget.setTouchable(Touchable.disabled)
        stage.addActor(handWidget)
        // Added last so save and load windows draw above both the table and the hand image.
        dialogContainer = Table()
        dialogContainer.setFillParent(true)
        dialogContainer.align(Align.center)
        stage.addActor(dialogContainer)
    }

    private fun onShareClicked() {
        val tmpFile = File.createTempFile("screenshot", ".png")
        val fileHandle = FileHandle(tmpFile)
        val start = Vector2(inventory.x, inventory.y)
        val end = Vector2(inventory.x + inventory.width, inventory.y + inventory.height)
        // Project turns the inventory's stage corners into screen pixels with a bottom-left
        // origin, as the framebuffer read expects. For example, at 2x scale, (4,4) becomes (8,8).
        stage.viewport.project(start)
        stage.viewport.project(end)
        // sub changes end in place, so size and end are the same vector and hold the pixel width
        // and height.
        val size = end.sub(start)
        val pixmap = getScreenshot(start.x.toInt(), start.y.toInt(), size.x.toInt(), size.y.toInt())
        PixmapIO.writePNG(fileHandle, pixmap)
        pixmap.dispose()
        val file = fileHandle.file()
        shareService.share(file)
    }

    /**
     * The framebuffer pixmap is RGBA8888, so each row is w * 4 bytes. Destination row i is copied
     * from source row h - i - 1, so with h = 3, row 0 takes source row 2.
     */
    private fun getScreenshot(x: Int, y: Int, w: Int, h: Int): Pixmap {
        val pixmap = ScreenUtils.getFrameBufferPixmap(x, y, w, h)
        val pixels = pixmap.pixels

        // The framebuffer is read bottom-up, so flip the rows
        val numBytes = w * h * 4
        val lines = ByteArray(numBytes)
        val numBytesPerLine = w * 4
        for (i in 0 until h) {
            (pixels as Buffer).position((h - i - 1) * numBytesPerLine)
            pixels[lines, i * numBytesPerLine, numBytesPerLine]
        }
        (pixels as Buffer).clear()
        pixels.put(lines)
        return pixmap
    }

    private fun onLoadClicked() {
        val screen = SaveLoadWindow(assets, SaveLoadWindow.Mode.LOAD, skin)
        // The inventory is emptied before load(data) fills it, and then the window closes itself.
        screen.loadListener = { data ->
                inventory.clearCells()
                inventory.load(data)
                screen.remove()

        }
        dialogContainer.add(screen)
    }

    private fun onSaveClicked() {
        // The serialized inventory is kept in savedString and handed to the save window to show or
        // store.
        savedString = inventory.save()
        val screen = SaveLoadWindow(assets, SaveLoadWindow.Mode.SAVE, skin)
        screen.saveData = savedString
        dialogContainer.add(screen)
    }

    private fun onClearClicked() {
        inventory.clearCells()
    }

    override fun render() {
        // While loading, the screen clears to one color and only the logo stub is drawn. On the
        // frame where update() returns true, the UI is built and the clear color changes.
        if (state == MyGdxGame.State.LOADING) {
            if (assets.update()) {
                state = MyGdxGame.State.LOADED
                createInterface()
                Gdx.graphics.clearScreen(0x8A8B73FF)
            } else {
                Gdx.graphics.clearScreen(0xC8C9A7FF)
            }
        } else {
            Gdx.graphics.clearScreen(0x8A8B73FF)
            // Runs only after LOADED because handWidget exists only once createInterface has run.
            processMouse()
        }
        stage.act(Gdx.graphics.deltaTime)
        stage.draw()
    }

    override fun resize(width: Int, height: Int) {
        // Passing true re-centers the camera, so the stage origin stays at the bottom-left of the
        // window after a resize.
        stage.viewport.update(width, height, true)
    }

    override fun dispose() {
        stage.dispose()
        // skin is created only in createInterface, so dispose can run before it is initialized.
        if (::skin.isInitialized) skin.dispose()
        assets.dispose()
    }

    fun showItemType(type: ItemType) {
        // The whole asset item list is filtered again on each call, and the result replaces the
        // list's contents.
        val list = assets.items.filter {
            it.type == type
        }
        itemList.setData(list)
    }

    fun showSubType(type: ItemType.SubType){
        val list = assets.items.filter { it.subType == type }
        itemList.setData(list)
    }

    private fun processMouse() {
        // Runs only while the hand holds an item, that is, while handWidget has a drawable.
        handWidget.drawable?.let {
            // Sets the reused vector to the pointer's screen position (y down); unproject then
            // turns it into stage coordinates.
            tempVec[Gdx.input.x.toFloat()] = Gdx.input.y.toFloat()
            stage.viewport.unproject(tempVec)
            // Subtracting half the drawable's minimum size centers it on the pointer: pointer
            // (300,200) with a 64x64 image gives position (268,168).
            handWidget.setPosition(tempVec.x - it.minWidth / 2, tempVec.y - it.minHeight / 2)
        }
    }

    /**
     * Platform hook that receives the temporary PNG written by onShareClicked.
     */
    interface ImageShareService {
        fun share(file: File)
    }
}
