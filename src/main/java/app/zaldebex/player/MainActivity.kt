package app.zaldebex.player

import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.zaldebex.player.data.local.AppSettings
import app.zaldebex.player.data.local.PlaylistDatabase
import app.zaldebex.player.ui.MainViewModel
import app.zaldebex.player.ui.theme.ZaldeBexTheme
import app.zaldebex.player.utils.ZaldebexEdition
import app.zaldebex.player.utils.UpdateManager

class MainActivity : ComponentActivity() {
    private var liveRecallHandler: (() -> Unit)? = null
    private var recallBackConsumed = false
    private var learnedRecallKeyCode: Int = KeyEvent.KEYCODE_LAST_CHANNEL

    /** Définit le gestionnaire du rappel récent et réinitialise l'état de la touche BACK. */
    fun setLiveRecallHandler(handler: (() -> Unit)?) {
        liveRecallHandler = handler
        // A new or cleared handler starts with no BACK press pending, so a stale flag cannot
        // swallow the next BACK.
        recallBackConsumed = false
    }

    /** Mémorise le code de touche appris pour le rappel. */
    fun associateRecallKey(keyCode: Int) {
        learnedRecallKeyCode = keyCode
        getSharedPreferences("remote_controls", MODE_PRIVATE)
            .edit().putInt("recall_key_code", keyCode).apply()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On an unsupported SDK a plain TextView is shown and setup stops, so no database,
        // settings or Compose UI is created.
        if (!ZaldebexEdition.supportsSdk(android.os.Build.VERSION.SDK_INT)) {
            val blockedScreen = android.widget.TextView(this).apply {
                text = ZaldebexEdition.unsupportedSystemMessage
                gravity = android.view.Gravity.CENTER
                textSize = 22f
                setTextColor(android.graphics.Color.WHITE)
                setBackgroundColor(android.graphics.Color.rgb(6, 18, 36))
            }
            setContentView(blockedScreen)
            return
        }
        // The learned key is reloaded from the same preferences written by associateRecallKey,
        // defaulting to LAST_CHANNEL.
        learnedRecallKeyCode = getSharedPreferences("remote_controls", MODE_PRIVATE)
            .getInt("recall_key_code", KeyEvent.KEYCODE_LAST_CHANNEL)
        // 1. Initialisation de la base de données
        val database = PlaylistDatabase.getDatabase(this)

        // 2. Préparation des outils pour le ViewModel
        val settings = AppSettings(this)
        val updateManager = UpdateManager(this)
        // The factory ignores modelClass and always builds MainViewModel, so it must only be asked
        // for that type.
        val factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return MainViewModel(
                    dao = database.playlistDao(),
                    settings = settings,
                    updateManager = updateManager,
                    context = applicationContext
                ) as T
            }
        }

        // 3. Lancement de l'interface
        setContent {
            ZaldeBexTheme {
                Surface(color = MaterialTheme.colorScheme.background) {
                    AppNavigation(
                        viewModelFactory = factory
                    )
                }
            }
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // ESCAPE key release is routed to the back dispatcher so it acts like BACK.
        if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
            onBackPressedDispatcher.onBackPressed()
            return true // L'événement est consommé
        }
        return super.onKeyUp(keyCode, event)
    }

    private var formulerRemoteKeyHandler: ((Int) -> Boolean)? = null

    fun setFormulerRemoteKeyHandler(handler: ((Int) -> Boolean)?) {
        formulerRemoteKeyHandler = handler
    }

    /**
     * Recall keys are intercepted before any focused view sees them; only the first ACTION_DOWN
     * fires the handler, while repeats and ACTION_UP are swallowed.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (liveRecallHandler != null) {
            if (event.keyCode == learnedRecallKeyCode ||
                event.keyCode == KeyEvent.KEYCODE_LAST_CHANNEL ||
                event.keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS
            ) {
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                    liveRecallHandler?.invoke()
                }
                return true
            }
            // Une pression longue de BACK déclenche aussi le rappel.
            if (event.keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                    recallBackConsumed = false
                }
                // A BACK held at least 500 ms since downTime fires recall once; the flag blocks
                // further repeats from firing again.
                if (!recallBackConsumed && event.eventTime - event.downTime >= 500) {
                    liveRecallHandler?.invoke()
                    recallBackConsumed = true
                }
                // Once recall fired, the remaining BACK events up to ACTION_UP are consumed so no
                // normal back navigation follows; ACTION_UP clears the flag.
                if (recallBackConsumed) {
                    if (event.action == KeyEvent.ACTION_UP) recallBackConsumed = false
                    return true
                }
            }
        }
        // The remote handler sees only the first press of a key; returning true consumes it, false
        // lets normal dispatch continue.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            formulerRemoteKeyHandler?.let {
                if (it(event.keyCode)) return true
            }
        }
        return super.dispatchKeyEvent(event)
    }
}
