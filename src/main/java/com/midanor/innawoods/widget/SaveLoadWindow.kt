/*
 * Shows a panel that lists the ".iw" files in a local "saves" directory. In SAVE mode it writes
 * the caller's saveData string into a new or chosen file; in LOAD mode it passes a chosen file's
 * text to loadListener. The init block builds a title row with a close icon above a scroll pane.
 * reloadList rebuilds one SaveLabel per file after every create, overwrite or delete. Callers must
 * set saveData before a save click and loadListener before a load click, because both are checked
 * only when the click happens.
 */
package com.midanor.innawoods.widget

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.files.FileHandle
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup
import com.badlogic.gdx.scenes.scene2d.ui.Window
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.midanor.innawoods.Assets

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SaveLoadWindow(val assets: Assets, val mode: Mode, skin: Skin) : Table(skin) {

    enum class Mode {
        SAVE,
        LOAD
    }

    private val PADDING = 8f
    private val SAVED_FILES_DIR = "saves"
    private val SAVED_FILES_EXT = ".iw"

    /**
     * Written to disk as-is; a null value fails only when a save is actually attempted.
     */
    var saveData: String? = null
    var loadListener: ((String) -> Unit)? = null

    private val saveList = VerticalGroup()

    /**
     * Only the background of the skin's "dialog" window style is used.
     */
    private val style = skin.get("dialog", Window.WindowStyle::class.java)

    init {
        // Children are hit-tested normally, but the table itself gets no hit from super.hit, so
        // the hit override below claims the remaining touches.
        touchable = Touchable.childrenOnly
        background = style.background
        // A capture listener runs before the children's listeners. Returning false leaves the
        // touch unclaimed, so the click still reaches the rows while the window is raised above
        // its siblings.
        addCaptureListener(object : InputListener() {
            override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                this@SaveLoadWindow.toFront()
                return false
            }
        })
        top()
        add(Label(if (mode == Mode.SAVE) "Save" else "Load", skin)).expandX().fillX().padLeft(6f)
        add(Image(assets.getTexture(Assets.Image.CLOSE)).apply {
            addListener(object : ClickListener() {
                override fun clicked(event: InputEvent?, x: Float, y: Float) {
                    this@SaveLoadWindow.remove()
                }
            })
        })
        row()
        val pane = ScrollPane(saveList)
        // Makes each row stretch to the group's width inside the scroll pane.
        saveList.fill().expand()
        add(pane).colspan(2).fill().padTop(10f)

        reloadList()
        pack()
    }

    private fun reloadList() {
        saveList.clearChildren()
        // Creating the directory on first use gives list() a real directory to read.
        val local = Gdx.files.local(SAVED_FILES_DIR)
        if (!local.exists()) {
            local.mkdirs()
        }
        // Only files ending in the extension are listed, in the order the file system returns
        // them.
        for (saveFile in local.list(SAVED_FILES_EXT)) {
            val saveName = saveFile.nameWithoutExtension()
            SaveLabel(saveName, assets, skin).apply {
                addListener(object : ClickListener() {
                    override fun clicked(event: InputEvent?, x: Float, y: Float) {
                        when (mode) {
                            // Overwriting also closes the window, while loading leaves it open.
                            SaveLoadWindow.Mode.SAVE -> overwriteSave(saveFile)
                            SaveLoadWindow.Mode.LOAD -> loadSave(saveFile)
                        }
                    }
                })
                onDelete {
                    deleteSave(saveFile)
                }

            }.let { saveList.addActor(it) }
        }
        if (mode == Mode.SAVE) {
            // The "Create new..." entry has no delete icon and always comes after the existing
            // saves.
            SaveLabel("Create new...", assets, skin, false).apply {
                addListener(object : ClickListener() {
                    override fun clicked(event: InputEvent?, x: Float, y: Float) {
                        // The name is based on the current time to the second, so two creates in
                        // the same second produce the same name, and the later write replaces the
                        // earlier file.
                        val fileName = SimpleDateFormat("dd-MM-yyyy_HH-mm-ss", Locale.getDefault()).format(Date()) + SAVED_FILES_EXT
                        makeSave(fileName)
                    }

                })
            }.let { saveList.addActor(it) }

        }
    }

    internal fun deleteSave(saveFile: FileHandle) {
        saveFile.delete()
        reloadList()
    }

    private fun makeSave(fileName: String) {
        // Throws IllegalStateException before anything is written to disk.
        checkNotNull(saveData) { "saveData was not passed" }
        val saveFile = Gdx.files.local(SAVED_FILES_DIR).child(fileName)
        // Passing false for append replaces any existing contents.
        saveFile.writeString(saveData, false)
        reloadList()
    }

    internal fun loadSave(saveFile: FileHandle) {
        check(saveFile.exists()) { "File doesn't exists: ${saveFile.name()}" }
        check(loadListener != null) { "loadListener expected" }
        // The whole file is read into one string and handed to the listener.
        loadListener!!.invoke(saveFile.readString())
    }

    internal fun overwriteSave(saveFile: FileHandle) {
        // name() keeps the extension, so the data is written back to the same file.
        makeSave(saveFile.name())
        remove()
    }

    /**
     * pack() in init uses this fixed 300 by 300 preferred size.
     */
    override fun getPrefWidth(): Float {
        return 300f
    }

    override fun getPrefHeight(): Float {
        return 300f
    }

    private val stageBackground = TextureRegionDrawable(assets.getTexture(Assets.Image.CELL_DISABLED_MASK))
    private val tmpPosition = Vector2()
    private val tmpSize = Vector2()

    // Dims the whole stage behind the window before drawing the window itself
    override fun draw(batch: Batch?, parentAlpha: Float) {
        tmpPosition.set(0f, 0f)
        // Maps the stage's origin and its far corner into this table's local space; the mask is
        // then offset by x and y so it follows the window's position.
        stageToLocalCoordinates(tmpPosition)
        stageToLocalCoordinates(tmpSize.set(stage.width, stage.height))

        // Multiplying by parentAlpha makes the dimming fade together with the window.
        batch?.setColor(color.r, color.g, color.b, color.a * parentAlpha)
        stageBackground.draw(batch, tmpPosition.x + x, tmpPosition.y + y, tmpSize.x + x, tmpSize.y + y)
        super.draw(batch, parentAlpha)
    }

    // Touches outside the children are consumed by the window itself, making it modal
    override fun hit(x: Float, y: Float, touchable: Boolean): Actor {
        val hit = super.hit(x, y, touchable)
        if (hit == null) {
            return this
        } else {
            return hit
        }
    }

    inner class SaveLabel(
        val title: String, assets: Assets, skin: Skin, deletable: Boolean = true
    ) : Table() {
        /**
         * This listener only tracks the pressed state for the background swap. It is separate from
         * the click handlers that reloadList adds.
         */
        private val clickListener = ClickListener()
        private val style = skin.get(TextButton.TextButtonStyle::class.java)
        private val deleteIcon = Image(assets.getTexture(Assets.Image.DELETE))

        init {
            pad(PADDING)
            add(Label(title, skin)).expandX().fillX()
            if (deletable) {
                add(deleteIcon)
            }
            setBackground(style.up)
            addListener(clickListener)
        }

        /**
         * The up or down background is chosen on every frame from the current pressed state.
         */
        override fun draw(batch: Batch?, parentAlpha: Float) {
            if (clickListener.isPressed) {
                background = style.down
            } else {
                background = style.up
            }
            super.draw(batch, parentAlpha)
        }

        /**
         * If the label was built with deletable set to false, the icon is never added to the
         * table, so this callback cannot fire.
         */
        fun onDelete(function: () -> Unit) {
            deleteIcon.addListener(object : ClickListener() {
                override fun clicked(event: InputEvent?, x: Float, y: Float) {
                    function()
                }

            })
        }


    }
}
