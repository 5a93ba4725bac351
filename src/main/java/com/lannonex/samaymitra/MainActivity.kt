/*
 * Hosts the whole app UI in one activity. MainActivity sets up a text-to-speech engine for
 * previews, re-arms alarms for every active companion, and hands a speak callback to
 * SamayMitraApp. SamayMitraApp keeps the current screen in state and shows one screen composable
 * per value, sharing a single in-memory companions list with all of them. Each add, edit, toggle
 * or delete changes that list, saves the whole list through CompanionStorage, and then schedules
 * or cancels the matching alarm through AlarmScheduler. Exit and exact-alarm dialogs are drawn on
 * top of whichever screen is showing.
 */
package com.lannonex.samaymitra

import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.lannonex.samaymitra.model.AppScreen
import com.lannonex.samaymitra.model.TimeCompanion
import com.lannonex.samaymitra.ui.screens.AddOrEditCompanionScreen
import com.lannonex.samaymitra.ui.screens.HomeScreen
import com.lannonex.samaymitra.ui.screens.SettingsScreen
import com.lannonex.samaymitra.ui.screens.SpeakingCompanionScreen
import com.lannonex.samaymitra.ui.screens.SplashScreen
import com.lannonex.samaymitra.ui.theme.SamayMitraTheme
import com.lannonex.samaymitra.utils.buildAnnouncement
import com.lannonex.samaymitra.utils.findStartTimeConflict
import com.lannonex.samaymitra.utils.formatTime
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Owns the TextToSpeech engine used for in-app previews; the engine lives as long as this activity
 * and is released in onDestroy.
 */
class MainActivity : ComponentActivity() {

    private var textToSpeech: TextToSpeech? = null
    /**
     * Set only from the engine's init callback, so speakMessage must check it before speaking; it
     * stays false if init fails or English is missing or unsupported.
     */
    private var ttsReady: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Reschedule all active companions on app open.
        Log.d("SAMAY_MITRA", "APP OPENED: Restoring all active companions")
        // Runs on each creation, including after a rotation. scheduleAlarm reuses the id's hash as
        // request code with FLAG_UPDATE_CURRENT, so each companion's existing alarm is replaced,
        // not duplicated; with exact alarms off, nothing is scheduled.
        AlarmScheduler.scheduleAllActiveCompanions(this)

        textToSpeech = TextToSpeech(this) { status ->
            if (status == TextToSpeech.SUCCESS) {
                // setLanguage returns a status code. Any code other than LANG_MISSING_DATA or
                // LANG_NOT_SUPPORTED, for example LANG_AVAILABLE, marks the engine ready.
                val languageResult =
                    textToSpeech?.setLanguage(Locale.ENGLISH)

                ttsReady =
                    languageResult != TextToSpeech.LANG_MISSING_DATA &&
                            languageResult != TextToSpeech.LANG_NOT_SUPPORTED
            }
        }

        // speakMessage is passed in as a plain callback, so composables can speak without holding
        // a reference to the engine.
        setContent {
            SamayMitraTheme {
                SamayMitraApp(
                    speak = { message ->
                        speakMessage(message)
                    }
                )
            }
        }
    }

    /**
     * A request made before the engine is ready is dropped with a toast, not queued, so the user
     * has to tap again.
     */
    private fun speakMessage(message: String) {
        if (!ttsReady) {
            Toast.makeText(
                this,
                "Voice engine is still getting ready. Please try again.",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // QUEUE_FLUSH stops any preview still playing and speaks this one instead; every preview
        // uses the same fixed utterance id.
        textToSpeech?.speak(
            message,
            TextToSpeech.QUEUE_FLUSH,
            null,
            "SAMAY_MITRA_PREVIEW"
        )
    }

    /**
     * stop halts speech, then shutdown frees the engine, both before super.onDestroy; the safe
     * calls skip them if the engine is null.
     */
    override fun onDestroy() {
        textToSpeech?.stop()
        textToSpeech?.shutdown()
        super.onDestroy()
    }
}

/**
 * Holds the screen state, the companions list and the dialog flags. The callbacks given to each
 * screen change this state, and Compose redraws whenever it changes.
 */
@Composable
fun SamayMitraApp(
    speak: (String) -> Unit

) {
    // rememberSaveable keeps the screen across activity recreation, such as a rotation, so the
    // splash does not replay and the user stays on the same screen.
    var currentScreen by rememberSaveable {
        mutableStateOf(AppScreen.SPLASH)
    }
    val context = LocalContext.current

    // This is a snapshot state list, so add, removeAt and index assignment all trigger
    // recomposition. It uses plain remember and is reloaded from storage when the activity is
    // recreated, which matches memory because every change is saved at once.
    val companions = remember {
        mutableStateListOf<TimeCompanion>().apply {
            addAll(
                CompanionStorage.loadCompanions(context)
            )
        }
    }
    // Holds the index in companions of the entry being edited, or null when adding; the add/edit
    // branch reads it both to pick the initial companion and to choose between replacing and
    // appending.
    var editingCompanionIndex by remember {
        mutableStateOf<Int?>(null)
    }
    // Set by back on HOME; it uses plain remember, so an open exit dialog closes on recreation.
    var showExitDialog by remember {
        mutableStateOf(false)
    }
    // Saveable, so an open permission dialog survives a rotation.
    var showAlarmPermissionDialog by rememberSaveable {
        mutableStateOf(false)
    }
    // Runs again whenever currentScreen changes. On HOME with Android 12 or later, the dialog is
    // shown exactly when exact alarms are off and hidden once they are granted. It does not
    // re-check on resume while the screen stays the same.
    LaunchedEffect(
        currentScreen
    ) {

        if (
            currentScreen == AppScreen.HOME &&
            Build.VERSION.SDK_INT >=
            Build.VERSION_CODES.S
        ) {

            val alarmManager =
                context.getSystemService(
                    Context.ALARM_SERVICE
                ) as AlarmManager

            showAlarmPermissionDialog =
                !alarmManager.canScheduleExactAlarms()

        }

    }
    // Always enabled, so system back never closes the activity directly. HOME asks through the
    // exit dialog, SPEAKING and SETTINGS go to HOME, the editor goes to SPEAKING, and on SPLASH
    // the press is consumed with no effect.
    BackHandler {
        when (currentScreen) {
            AppScreen.HOME -> {
                showExitDialog = true
            }
            AppScreen.SPEAKING_COMPANION -> {
                currentScreen = AppScreen.HOME
            }
            AppScreen.ADD_OR_EDIT_COMPANION -> {
                currentScreen = AppScreen.SPEAKING_COMPANION
            }
            AppScreen.SETTINGS -> {
                currentScreen = AppScreen.HOME
            }
            AppScreen.SPLASH -> {

            }
        }
    }

    when (currentScreen) {
        AppScreen.HOME -> {
            // The user name is read from storage each time this branch recomposes, so a newly
            // saved name shows up without extra state.
            HomeScreen(
                userName = CompanionStorage.loadUserName(context),
                companions = companions,
                onAddClick = {
                    editingCompanionIndex = null
                    currentScreen = AppScreen.ADD_OR_EDIT_COMPANION
                },
                onSettingsClick = {
                    currentScreen = AppScreen.SETTINGS
                },
                onEdit = { index ->
                    editingCompanionIndex = index
                    currentScreen =
                        AppScreen.ADD_OR_EDIT_COMPANION
                },
                onToggle = { index ->
                    val updatedCompanion =
                        companions[index].copy(
                            isActive =
                                !companions[index]
                                    .isActive
                        )
                    companions[index] =
                        updatedCompanion
                    CompanionStorage.saveCompanions(
                        context,
                        companions.toList()
                    )
                    if (
                        updatedCompanion.isActive
                    ) {
                        // The flipped copy replaces the list entry and the whole list is saved
                        // before the alarm call. scheduleNextAnnouncement returns false and sets
                        // nothing when no slot fits within its search days; that result is ignored
                        // here.
                        AlarmScheduler
                            .scheduleNextAnnouncement(
                                context = context,
                                companion = updatedCompanion,
                                userName =
                                    CompanionStorage.loadUserName(
                                        context
                                    )
                            )
                    } else {
                        // cancelCompanion rebuilds a PendingIntent with the same receiver and the
                        // same id-hash request code, and FLAG_NO_CREATE yields null when none
                        // exists, so turning off a companion with no alarm does nothing. For id 5
                        // the request code is 5, because a Long's hash folds its high and low 32
                        // bits together.
                        AlarmScheduler
                            .cancelCompanion(
                                context = context,
                                companionId =
                                    updatedCompanion.id
                            )
                    }
                },
                onDelete = { index ->
                    val companion =
                        companions[index]
                    AlarmScheduler
                        .cancelCompanion(
                            context = context,
                            companionId =
                                companion.id
                        )
                    companions.removeAt(index)
                    CompanionStorage.saveCompanions(
                        context,
                        companions.toList()
                    )
                    Toast.makeText(
                        context,
                        "Time Companion deleted.",
                        Toast.LENGTH_SHORT
                    ).show()
                },
                onTestNow = { companion ->
                    speak(
                        buildAnnouncement(
                            companion
                        )
                    )
                },
                onStartSpeaking = {
                    currentScreen =
                        AppScreen.SPEAKING_COMPANION
                }
            )
        }

        AppScreen.SPEAKING_COMPANION -> {
            // Its toggle, delete and test handlers repeat the home screen's, so a change to one
            // set must be copied to the other. Delete cancels the alarm first, while
            // companions[index] still holds that companion, and only then removes it and saves the
            // shorter list.
            SpeakingCompanionScreen(
                companions = companions,
                onBackClick = {
                    currentScreen =
                        AppScreen.HOME
                },
                onAddClick = {
                    editingCompanionIndex =
                        null
                    currentScreen =
                        AppScreen.ADD_OR_EDIT_COMPANION
                },
                onEdit = { index ->
                    editingCompanionIndex =
                        index
                    currentScreen =
                        AppScreen.ADD_OR_EDIT_COMPANION
                },
                onToggle = { index ->
                    val updatedCompanion =
                        companions[index].copy(
                            isActive =
                                !companions[index]
                                    .isActive
                        )
                    companions[index] =
                        updatedCompanion
                    CompanionStorage.saveCompanions(
                        context,
                        companions.toList()
                    )
                    if (
                        updatedCompanion.isActive
                    ) {
                        // Takes the same enable path as on the home screen: the toggled copy is
                        // stored first, then its next slot is scheduled with the current user
                        // name.
                        AlarmScheduler
                            .scheduleNextAnnouncement(
                                context = context,
                                companion = updatedCompanion,
                                userName =
                                    CompanionStorage.loadUserName(
                                        context
                                    )
                            )
                    } else {
                        AlarmScheduler
                            .cancelCompanion(
                                context = context,
                                companionId =
                                    updatedCompanion.id
                            )
                    }
                },
                onDelete = { index ->
                    val companion =
                        companions[index]
                    AlarmScheduler
                        .cancelCompanion(
                            context = context,
                            companionId =
                                companion.id
                        )
                    companions.removeAt(index)
                    CompanionStorage.saveCompanions(
                        context,
                        companions.toList()
                    )
                    Toast.makeText(
                        context,
                        "Time Companion deleted.",
                        Toast.LENGTH_SHORT
                    ).show()
                },
                onTestNow = { companion ->
                    speak(
                        buildAnnouncement(
                            companion
                        )
                    )
                }

            )
        }

        // The edited companion is read by index each time this branch composes; a null index
        // starts the editor empty for a new companion.
        AppScreen.ADD_OR_EDIT_COMPANION -> {
            val editingCompanion =
                editingCompanionIndex?.let {
                    companions[it]
                }
            AddOrEditCompanionScreen(
                initialCompanion =
                    editingCompanion,
                onBackClick = {
                    currentScreen =
                        AppScreen.SPEAKING_COMPANION
                },
                onSaveClick = { companion ->
                    val conflictingCompanion =
                        findStartTimeConflict(
                            newCompanion =
                                companion,
                            existingCompanions =
                                companions,
                            editingCompanionId =
                                editingCompanionIndex
                                    ?.let {
                                        // The conflict check receives the edited companion's id,
                                        // or null when adding, and it is taken from the list
                                        // before that list is changed.
                                        companions[it].id
                                    }
                        )
                    if (
                        conflictingCompanion !=
                        null
                    ) {
                        // On a conflict nothing is saved or scheduled and the editor stays open;
                        // the long toast names the other companion and the shared start time.
                        Toast.makeText(
                            context,
                            "A Time Companion named \"${conflictingCompanion.title}\" already starts at ${formatTime(companion.startHour, companion.startMinute)} on one or more selected days.",
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        val index =
                            editingCompanionIndex
                        // A null index appends the companion, so with three entries the new one
                        // lands at index 3; an index such as 1 replaces entry 1 in place and keeps
                        // its position.
                        if (index == null) {
                            companions.add(
                                companion
                            )
                        } else {
                            companions[index] =
                                companion
                        }
                        // The whole list is saved before any scheduling, so the alarm is built
                        // from data already in storage; an inactive companion is saved but gets no
                        // scheduling call here.
                        CompanionStorage.saveCompanions(
                            context,
                            companions.toList()
                        )
                        if (
                            companion.isActive
                        ) {
                            // This replaces any earlier alarm for the same id, because the request
                            // code comes from the id's hash and FLAG_UPDATE_CURRENT is used.
                            AlarmScheduler
                                .scheduleNextAnnouncement(
                                    context =
                                        context,
                                    companion =
                                        companion,
                                    userName =
                                        CompanionStorage.loadUserName(
                                            context
                                        )
                                )
                        }
                        Toast.makeText(
                            context,
                            "Time Companion saved successfully.",
                            Toast.LENGTH_SHORT
                        ).show()
                        // After a successful save, adding and editing both return to the speaking
                        // screen, whichever screen the editor was opened from.
                        currentScreen =
                            AppScreen.SPEAKING_COMPANION
                    }
                },
                onTestNow = { companion ->
                    speak(
                        buildAnnouncement(
                            companion
                        )
                    )
                }

            )
        }

        AppScreen.SETTINGS -> {
            SettingsScreen(
                onBackClick = {
                    currentScreen =
                        AppScreen.HOME
                },
                onTestVoice = { message ->
                    speak(message)
                },
                onAllowAlarms = {
                    if (
                        Build.VERSION.SDK_INT >=
                        Build.VERSION_CODES.S
                    ) {
                        // On Android 12 or later, the settings page opens only when exact alarms
                        // are off; otherwise a toast says the permission is already allowed.
                        val alarmManager =
                            context.getSystemService(
                                Context.ALARM_SERVICE
                            ) as AlarmManager
                        if (
                            alarmManager
                                .canScheduleExactAlarms()
                        ) {
                            Toast.makeText(
                                context,
                                "Alarms & Reminders permission is already allowed.",
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            try {
                                val permissionIntent =
                                    Intent(
                                        Settings
                                            .ACTION_REQUEST_SCHEDULE_EXACT_ALARM
                                    ).apply {
                                        // The package URI points the settings page at this app's
                                        // own entry.
                                        data =
                                            Uri.parse(
                                                "package:${context.packageName}"
                                            )
                                    }
                                context.startActivity(
                                    permissionIntent
                                )
                            } catch (
                                e: Exception
                            ) {
                                // If the targeted launch throws, the same action is tried again
                                // without the package URI.
                                val fallbackIntent =
                                    Intent(
                                        Settings
                                            .ACTION_REQUEST_SCHEDULE_EXACT_ALARM
                                    )
                                context.startActivity(
                                    fallbackIntent
                                )
                            }
                        }
                    } else {
                        Toast.makeText(
                            context,
                            "No additional alarm permission is required on this phone.",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                },
                onBatteryGuide = {
                    Toast.makeText(
                        context,
                        "Battery Guide will be added before launch.",
                        Toast.LENGTH_SHORT
                    ).show()
                },
                onShareApp = {
                    Toast.makeText(
                        context,
                        "Share feature coming before launch.",
                        Toast.LENGTH_SHORT
                    ).show()
                }

            )
        }

        AppScreen.SPLASH -> {
            // Keyed on Unit, so the delay starts once, when the splash enters composition. After
            // 2000 ms the screen switches to HOME, and leaving the branch earlier cancels the
            // coroutine.
            LaunchedEffect(
                Unit
            ) {
                delay(2000)
                currentScreen =
                    AppScreen.HOME
            }
            SplashScreen()
        }

    }
    // Drawn after the screen, so it appears on top. Exit finishes the activity only when the
    // composition's context is an Activity; otherwise the click does nothing.
    if (showExitDialog) {
        AlertDialog(
            onDismissRequest = {
                showExitDialog = false
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        (context
                                as? Activity)
                            ?.finish()
                    }
                ) {
                    Text("Exit")
                }

            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showExitDialog = false
                    }
                ) {
                    Text("Cancel")
                }

            },
            title = {
                Text("Exit Time Companion?")
            },
            text = {
                Text(
                    "Are you sure you want to exit the app?"
                )

            }
        )

    }
    // Shown by the LaunchedEffect above. Allow launches the same settings intent as the settings
    // screen, with the same fallback, then closes the dialog; below Android 12 it only closes the
    // dialog.
    if (showAlarmPermissionDialog) {
        AlertDialog(
            onDismissRequest = {
                showAlarmPermissionDialog =
                    false
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (
                            Build.VERSION.SDK_INT >=
                            Build.VERSION_CODES.S
                        ) {
                            try {
                                val intent =
                                    Intent(
                                        Settings
                                            .ACTION_REQUEST_SCHEDULE_EXACT_ALARM
                                    ).apply {
                                        data =
                                            Uri.parse(
                                                "package:${context.packageName}"
                                            )
                                    }
                                context
                                    .startActivity(
                                        intent
                                    )
                            } catch (
                                e: Exception
                            ) {
                                val fallbackIntent =
                                    Intent(
                                        Settings
                                            .ACTION_REQUEST_SCHEDULE_EXACT_ALARM
                                    )
                                context
                                    .startActivity(
                                        fallbackIntent
                                    )
                            }
                        }
                        showAlarmPermissionDialog =
                            false
                    }
                ) {
                    Text(
                        "Allow"
                    )
                }

            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showAlarmPermissionDialog =
                            false
                    }
                ) {
                    Text(
                        "Later"
                    )
                }

            },
            title = {
                Text(
                    "Enable exact alarms"
                )
            },
            text = {
                Text(
                    "To announce scheduled Time Companion activities on time, Samay Mitra needs permission to set exact alarms."
                )
            }
        )

    }

}
