/*
 * Sets up the document scanner screen from a DocumentScannerConfiguration sent in the launching
 * intent, then chooses the first screen by its source. onCreate stores the configuration in the
 * companion, applies the theme and toolbar colors, and on a fresh start opens the photo picker or
 * adds a fragment directly. The picker callbacks put the chosen images in pickedUris before adding
 * EditImageFragment, and a dismissed or empty pick finishes the activity with RESULT_CANCELED. The
 * companion state is shared with views and fragments, so onCreate must run before they are
 * inflated.
 */
package de.dalrerex.sdk.ui

import android.app.Activity
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.add
import androidx.fragment.app.commit
import com.google.android.material.appbar.MaterialToolbar
import de.dalrerex.sdk.DalrerexSDK

class ActivityDalrerex : AppCompatActivity() {
    private lateinit var toolbar: MaterialToolbar

    /**
     * Both launchers are registered as property initializers, so registration happens before the
     * activity reaches STARTED, as the Activity Result API requires.
     */
    private val singleImageLauncher = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        onSingleImagePicked(uri)
    }
    private val multipleImageLauncher = registerForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        onMultipleImagesPicked(uris)
    }

    companion object {
        /**
         * Companion state outlives this activity instance, and reading it before onCreate assigns
         * it throws UninitializedPropertyAccessException.
         */
        lateinit var documentScannerConfiguration: DocumentScannerConfiguration
        // Images chosen from the gallery, handed to the edit fragment
        var pickedUris: List<Uri> = mutableListOf()
    }

    fun onSingleImagePicked(uri: Uri?) {
        uri?.let {
            // A single pick is wrapped in a list, so the edit fragment reads pickedUris the same
            // way for both gallery modes.
            pickedUris = mutableListOf(it)
            supportFragmentManager.commit {
                setReorderingAllowed(true)
                add<EditImageFragment>(R.id.fragment_container_view)
            }
        } ?: run {
            // A null uri means the picker was dismissed.
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    fun onMultipleImagesPicked(uris: List<Uri>) {
        // An empty list means nothing was chosen, which is handled like a dismissed single pick.
        if (uris.isNotEmpty())  {
            pickedUris = uris
            supportFragmentManager.commit {
                setReorderingAllowed(true)
                add<EditImageFragment>(R.id.fragment_container_view)
            }
        } else {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DalrerexSDK.context = applicationContext

        // The extra key is the KClass toString text, for example "class
        // de.dalrerex.sdk.ui.DocumentScannerConfiguration", so the caller must put the extra under
        // that exact key.
        documentScannerConfiguration = intent.getSerializableCompat(DocumentScannerConfiguration::class.toString()) as DocumentScannerConfiguration

        // The theme is set before setContentView, so the inflated layout and toolbar use it.
        setTheme(documentScannerConfiguration.theme)

        setContentView(R.layout.activity_dalrerex)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        // Only a configured foreground color changes the toolbar. The night flag of uiMode picks
        // the dark or light string, and Color.parseColor throws IllegalArgumentException if that
        // string cannot be parsed.
        documentScannerConfiguration.colorConfig.colorTopBarForeground?.let {
            val mask = this@ActivityDalrerex.resources.configuration.uiMode and
                    Configuration.UI_MODE_NIGHT_MASK

            val color = Color.parseColor(
                when(mask) {
                    Configuration.UI_MODE_NIGHT_YES -> it.dark
                    else -> it.light
                }
            )

            toolbar.setTitleTextColor(ColorStateList.valueOf(

                color
            ))

            toolbar.setNavigationIconTint(
                color
            )
        }

        documentScannerConfiguration.colorConfig.colorTopBarBackground?.let {
            val mask = this@ActivityDalrerex.resources.configuration.uiMode and
                    Configuration.UI_MODE_NIGHT_MASK

            val color = Color.parseColor(
                when(mask) {
                    Configuration.UI_MODE_NIGHT_YES -> it.dark
                    else -> it.light
                }
            )

            toolbar.backgroundTintList = ColorStateList.valueOf(
                color
            )

            // The background color also tints the status bar, so both bars match.
            window.statusBarColor = color
        }

        // On recreation, for example after rotation, the fragment manager restores the fragments
        // itself. Skipping this block avoids adding a second fragment or reopening the picker.
        if (savedInstanceState == null) {
            LibHelper.initScanStapel()

            when (documentScannerConfiguration.source) {
                Source.GALLERY -> {
                    singleImageLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }
                Source.GALLERY_MULTIPLE -> {
                    multipleImageLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }
                else -> {
                    supportFragmentManager.commit {
                        setReorderingAllowed(true)

                        // The inner when covers only CAMERA and IMAGE. Any other source commits an
                        // empty transaction and adds no fragment.
                        when (documentScannerConfiguration.source) {
                            Source.CAMERA -> {
                                add<ScanFragment>(R.id.fragment_container_view)
                            }
                            Source.IMAGE -> {
                                add<EditImageFragment>(R.id.fragment_container_view)
                            }
                            else -> {

                            }
                        }
                    }
                }
            }
        }
    }
}
