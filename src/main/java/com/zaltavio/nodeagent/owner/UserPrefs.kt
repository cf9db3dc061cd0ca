package com.zaltavio.nodeagent.owner

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

private const val PREFS_NAME = "msc"
private const val KEY_USER_MODE = "user_mode"
private const val KEY_DEV_MODE_UNLOCKED = "dev_mode_unlocked"
private const val KEY_SEEN_WELCOME = "seen_welcome"

const val USER_MODE_SIMPLE = "simple"
const val USER_MODE_DEVELOPER = "developer"

/**
 * Owner-side preferences for the two-mode UX:
 *   - [USER_MODE_SIMPLE]    : the default mode
 *   - [USER_MODE_DEVELOPER] : the developer mode
 *
 * Plain SharedPreferences — these are UI-state toggles, not secrets. Writes use
 * apply(), so they are persisted asynchronously.
 */
object UserPrefs {
    /**
     * The stored string is not checked against the two modes, so whatever setUserMode saved comes
     * back unchanged.
     */
    fun userMode(ctx: Context): String =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_USER_MODE, USER_MODE_SIMPLE) ?: USER_MODE_SIMPLE

    fun setUserMode(ctx: Context, mode: String) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY_USER_MODE, mode).apply()
    }

    fun devModeUnlocked(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_DEV_MODE_UNLOCKED, false)

    fun setDevModeUnlocked(ctx: Context, unlocked: Boolean) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_DEV_MODE_UNLOCKED, unlocked).apply()
    }

    fun seenWelcome(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_SEEN_WELCOME, false)

    fun setSeenWelcome(ctx: Context, seen: Boolean) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_SEEN_WELCOME, seen).apply()
    }
}

/**
 * Backed state: reads come from an in-memory state (so the UI updates
 * in the same frame the caller set it), writes hit both the state
 * and SharedPreferences (so the value is persisted).
 */
@Composable
fun rememberUserMode(): MutableState<String> {
    val ctx = LocalContext.current
    // Preferences are read once, when this call first enters the composition; later changes made
    // through UserPrefs directly are not picked up here.
    val state = remember { mutableStateOf(UserPrefs.userMode(ctx)) }
    // Every write goes through value and is saved, a setter taken by destructuring too: component2
    // hands out value's setter instead of the inner state's.
    return object : MutableState<String> by state {
        override var value: String
            get() = state.value
            set(v) {
                // Skipping equal values avoids a preferences write on every redundant assignment.
                if (state.value != v) {
                    state.value = v
                    UserPrefs.setUserMode(ctx, v)
                }
            }
        override fun component2(): (String) -> Unit = { value = it }
    }
}

/**
 * Same write-through pattern as rememberUserMode, for the developer-mode unlock flag.
 */
@Composable
fun rememberDevModeUnlocked(): MutableState<Boolean> {
    val ctx = LocalContext.current
    val state = remember { mutableStateOf(UserPrefs.devModeUnlocked(ctx)) }
    return object : MutableState<Boolean> by state {
        override var value: Boolean
            get() = state.value
            set(v) {
                if (state.value != v) {
                    state.value = v
                    UserPrefs.setDevModeUnlocked(ctx, v)
                }
            }
        override fun component2(): (Boolean) -> Unit = { value = it }
    }
}

/**
 * Same write-through pattern as rememberUserMode, for the welcome flag.
 */
@Composable
fun rememberSeenWelcome(): MutableState<Boolean> {
    val ctx = LocalContext.current
    val state = remember { mutableStateOf(UserPrefs.seenWelcome(ctx)) }
    return object : MutableState<Boolean> by state {
        override var value: Boolean
            get() = state.value
            set(v) {
                if (state.value != v) {
                    state.value = v
                    UserPrefs.setSeenWelcome(ctx, v)
                }
            }
        override fun component2(): (Boolean) -> Unit = { value = it }
    }
}
