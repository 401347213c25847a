/*
 * Keeps one OAuthToken in memory and mirrors it as Gson JSON in a private app file. save writes
 * both copies, load prefers the cached copy and otherwise reads and caches the file, and clear
 * drops both. exists checks only the memory copy, so it is false until save or a successful load.
 */
package com.brarilia.connect

import android.content.Context
import com.brarilia.connect.model.OAuthToken
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Date

/**
 * provide a default implementation to store the stuff privately in the app
 */
internal class DefaultTokenPersist(private val appContext: Context) : TokenPersist {
    private val storageName = "token"
    private var token: OAuthToken? = null
    private val gson = Gson()

    @Throws(IOException::class)
    override fun save(value: OAuthToken) {
        // Stamps the token with the save time in epoch milliseconds before caching and writing it.
        value.date = Date().time
        token = value
        appContext.openFileOutput(storageName, Context.MODE_PRIVATE).use {
            it.write(gson.toJson(value).toByteArray())
        }
    }

    override fun load(defaultValue: OAuthToken?): OAuthToken? {
        // A cached token wins, so the file is read only while nothing is cached.
        token?.let { return it }

        return try {
            appContext.openFileInput(storageName)
                .use { input ->
                    val str = input.bufferedReader().readText()
                    if (str.isEmpty()) {
                        return defaultValue
                    }

                    try {
                        // If parsing throws, token is left unassigned, so the next load reads the
                        // file again.
                        token = gson.fromJson(str, OAuthToken::class.java)
                        token
                    } catch (ex: JsonSyntaxException) {
                        ConnectClient.logger.error("DefaultTokenPersist", "error parsing stored value", ex)
                        defaultValue
                    }
                }
        } catch (ex: FileNotFoundException) {
            // A missing file yields defaultValue, as an empty one does.
            defaultValue
        }
    }

    override fun exists(): Boolean = token != null

    override fun clear(): Boolean {
        token = null
        try {
            // deleteFile returns false when no file existed. The memory copy is already cleared
            // either way.
            return appContext.deleteFile(storageName)
        } catch (ex: IOException) {
            ConnectClient.logger.error("DefaultTokenPersist", "error deleting file", ex)
        }
        catch (ex: SecurityException) {
            ConnectClient.logger.error("DefaultTokenPersist", "error accessing file", ex)
        }

        return false;
    }
}
