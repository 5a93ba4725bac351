/*
 * Keeps the user's name and the list of time companions in one private SharedPreferences file,
 * with the list stored as a single JSON array string. saveCompanions rewrites the whole list each
 * time, so callers pass the full current list rather than one changed entry. loadCompanions
 * rebuilds the list from that string, and AlarmScheduler and the UI both read companions through
 * it. The JSON keys written in saveCompanions must match the keys read in loadCompanions.
 */
package com.lannonex.samaymitra

import android.content.Context
import com.lannonex.samaymitra.model.TimeCompanion
import org.json.JSONArray
import org.json.JSONObject

object CompanionStorage {

    private const val PREFS_NAME = "samay_mitra_preferences"
    private const val KEY_COMPANIONS = "companions"
    private const val KEY_USER_NAME = "user_name"

    /**
     * The name is trimmed before it is stored, so "  Asha " is saved as "Asha".
     */
    fun saveUserName(context: Context, name: String) {
        context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_USER_NAME, name.trim())
            .apply()
    }

    /**
     * Returns "Friend" when no name was ever saved; the elvis operator covers a null coming back
     * from getString.
     */
    fun loadUserName(context: Context): String {
        return context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_USER_NAME, "Friend")
            ?: "Friend"
    }

    fun saveCompanions(
        context: Context,
        companions: List<TimeCompanion>
    ) {
        // Each companion becomes one object with eleven keys, and its repeatDays set becomes a
        // nested array of day strings.
        val jsonArray = JSONArray()

        companions.forEach { companion ->
            jsonArray.put(
                JSONObject().apply {
                    put("id", companion.id)
                    put("title", companion.title)
                    put("message", companion.message)
                    put("startHour", companion.startHour)
                    put("startMinute", companion.startMinute)
                    put("endHour", companion.endHour)
                    put("endMinute", companion.endMinute)
                    put("intervalMinutes", companion.intervalMinutes)
                    put("repeatDays", JSONArray(companion.repeatDays.toList()))
                    put("announceImmediately", companion.announceImmediately)
                    put("isActive", companion.isActive)
                }
            )
        }

        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a loadCompanions call right after this sees the new list.
        context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_COMPANIONS, jsonArray.toString())
            .apply()
    }

    fun loadCompanions(
        context: Context
    ): List<TimeCompanion> {
        // With nothing saved yet, the result is an empty list, not an error.
        val savedJson = context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_COMPANIONS, null)
            ?: return emptyList()

        // Any parse error in any entry, such as a missing key or a value of the wrong type, drops
        // the whole list and returns empty rather than a partial list.
        return try {
            val jsonArray = JSONArray(savedJson)

            buildList {
                for (index in 0 until jsonArray.length()) {
                    val jsonObject = jsonArray.getJSONObject(index)
                    val repeatArray = jsonObject.getJSONArray("repeatDays")

                    val repeatDays = mutableSetOf<String>()
                    for (dayIndex in 0 until repeatArray.length()) {
                        repeatDays.add(repeatArray.getString(dayIndex))
                    }

                    // An entry without an id gets the current time plus its index, so ids in one
                    // load differ; such an id is not stored until saveCompanions runs, so it
                    // differs between loads.
                    add(
                        TimeCompanion(
                            id = if (jsonObject.has("id")) jsonObject.getLong("id") else System.currentTimeMillis() + index,
                            title = jsonObject.getString("title"),
                            message = jsonObject.getString("message"),
                            startHour = jsonObject.getInt("startHour"),
                            startMinute = jsonObject.getInt("startMinute"),
                            endHour = jsonObject.getInt("endHour"),
                            endMinute = jsonObject.getInt("endMinute"),
                            intervalMinutes = jsonObject.getInt("intervalMinutes"),
                            repeatDays = repeatDays,
                            announceImmediately =
                                jsonObject.getBoolean("announceImmediately"),
                            isActive = jsonObject.getBoolean("isActive")
                        )
                    )
                }
            }
        } catch (exception: Exception) {
            emptyList()
        }
    }
}
