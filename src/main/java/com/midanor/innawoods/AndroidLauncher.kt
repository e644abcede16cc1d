/*
 * Hosts the game view in an Android activity, puts an ad view inside a container that starts
 * hidden, and shares image files through a content URI. The container becomes visible only once
 * both the first ad load has finished and the game has called showAd, in whichever order they
 * happen. The load listener and showAd each set their own flag and check the other's. The close
 * button hides the container again, and the ad view follows the activity's resume, pause and
 * destroy.
 */
package com.midanor.innawoods

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import androidx.core.content.FileProvider
import com.badlogic.gdx.backends.android.AndroidApplication
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration
import com.crashlytics.android.Crashlytics
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import io.fabric.sdk.android.Fabric
import java.io.File

class AndroidLauncher : AndroidApplication(), MyGdxGame.ImageShareService, AdHandler {

    private lateinit var adView: AdView
    private lateinit var adContainer: View

    /**
     * Only the first onAdLoaded callback counts, so later reloads neither set adLoaded again nor
     * change the container's visibility.
     */
    private var firstAd = true
    private var adLoaded = false
    /**
     * Set by showAd and never cleared; together with adLoaded it decides when the container is
     * shown.
     */
    private var canShowAd = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fabric.with(this, Crashlytics())

        var config = AndroidApplicationConfiguration()
        config.useImmersiveMode = true
        val gameView = initializeForView(MyGdxGame(this, this), config)

        setContentView(R.layout.main)

        adView = findViewById<AdView>(R.id.ad)!!
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                if (firstAd) {
                    firstAd = false
                    adLoaded = true
                    if (canShowAd) {
                        adContainer.visibility = View.VISIBLE
                    }
                }
            }
        }
        // Ads are requested here, but the container stays hidden until both flags are set.
        adView.loadAd(AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build())

        adContainer = findViewById<View>(R.id.ad_container)!!
        adContainer.visibility = View.GONE
        findViewById<View>(R.id.ad_close)!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                adContainer.visibility = View.GONE
            }
        })

        val root = findViewById<RelativeLayout>(R.id.root)!!
        // Index 0 places the game view first among the root's children, so it is drawn beneath the
        // ad container.
        root.addView(gameView, 0)
    }

    override fun share(file: File) {
        // The authority must match a FileProvider registered under this package name, and the
        // grant flag lets the chosen app read the URI.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(intent, null))
    }

    override fun showAd() {
        // Posted to the UI thread because views may only be changed there.
        runOnUiThread(object : Runnable {
            override fun run() {
                canShowAd = true
                if (adLoaded) {
                    adContainer.visibility = View.VISIBLE
                }
            }
        })

    }

    override fun onResume() {
        super.onResume()
        adView.resume()
    }

    /**
     * The ad is paused before the superclass pause and destroyed before the superclass destroy,
     * which is the reverse of the order in onResume.
     */
    override fun onPause() {
        adView.pause()
        super.onPause()
    }

    override fun onDestroy() {
        adView.destroy()
        super.onDestroy()
    }
}
