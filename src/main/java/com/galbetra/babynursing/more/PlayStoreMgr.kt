/*
 * Supplies a list of a developer's store apps to a listener, preferring a cached file and
 * otherwise scraping the developer web page. getPlayStoreData reads the cache under filesDir. With
 * at least 9 apps it calls back at once; otherwise RetrieveDataTask downloads the page off the
 * main thread. Its onPostExecute parses up to seven app entries, sorts them by name and calls back
 * with willWriteToStorage true. MoreActivity then persists that list with
 * writePlayStoreAppsToFile, which stores each App as a serialized object followed by a Date.
 */
package com.galbetra.babynursing.more

import android.content.Context
import android.os.AsyncTask
import android.util.Log

import com.galbetra.babynursing.model.App

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.Date

class PlayStoreMgr {

    companion object {
        const val PLAY_STORE_OBJ_FILE_NAME: String = "AppObjects.data"
        const val PLAY_STORE_DIR_NAME: String = "PlayStore"

        /**
         * Deserializes objects from the cache file, skipping anything that is not an App, such as
         * the trailing Date; a missing directory or file gives an empty list.
         */
        private fun readCachedPlayStoreApps(context: Context): ArrayList<App> {
            // Apps read before a read error (including end of file) are still returned
            val loadedAppList: ArrayList<App> = ArrayList<App>()
            try {
                val playStoreDir = File(context.filesDir, PLAY_STORE_DIR_NAME)
                if (playStoreDir.exists()) {
                    val playStoreFile = File(playStoreDir, PLAY_STORE_OBJ_FILE_NAME)
                    if (playStoreFile.exists()) {
                        val fileIn = FileInputStream(playStoreFile)
                        val objectIn = ObjectInputStream(fileIn)
                        while(true) {
                            // At end of file readObject throws EOFException rather than returning
                            // null, so the loop normally ends in the catch below with the apps
                            // gathered so far.
                            val kb = objectIn.readObject() ?: break
                            val app = kb as? App
                            if (app != null) {
                                loadedAppList.add(app)
                            }
                        }

                        fileIn.close()
                        objectIn.close()

                        return loadedAppList
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return loadedAppList
        }

        fun getPlayStoreData(context: Context, listener: PlayStoreListener, url: String) {
            val localAppList = readCachedPlayStoreApps(context)
            // Fewer than 9 cached apps, including an empty or missing cache, triggers a download
            // instead.
            if (localAppList != null && localAppList.size >= 9) {
                listener.onAppListLiveDataCreated(localAppList, false)
            } else {
                RetrieveDataTask(listener).execute(url)
            }
        }

        /**
         * Overwrites the whole cache file, and a null list writes nothing; errors are printed and
         * swallowed, leaving whatever part was written.
         */
        fun writePlayStoreAppsToFile(context: Context, appList: ArrayList<App>?) {
            if (appList != null) {
                try {
                    val playStoreDir = File(context.filesDir, PLAY_STORE_DIR_NAME)
                    if (!playStoreDir.exists()) {
                        playStoreDir.mkdir()
                    }

                    val playStoreFile = File(playStoreDir, PLAY_STORE_OBJ_FILE_NAME)

                    val fileOut = FileOutputStream(playStoreFile)
                    val objectOut = ObjectOutputStream(fileOut)
                    for (kb in appList) {
                        objectOut.writeObject(kb)
                    }
                    objectOut.writeObject(Date()) // add latest date to end of object

                    fileOut.flush()
                    fileOut.close()
                    objectOut.flush()
                    objectOut.close()

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        /**
         * Fetches params[0] over HTTP in doInBackground and parses the body on the main thread in
         * onPostExecute.
         */
        class RetrieveDataTask(var listener: PlayStoreListener) : AsyncTask<String, String, String>() {
            override fun doInBackground(vararg params: String): String? {
                var connection: HttpURLConnection? = null
                var reader: BufferedReader? = null
                try {
                    val url = URL(params[0])
                    connection = url.openConnection() as HttpURLConnection
                    connection.connect()
                    reader = BufferedReader(InputStreamReader(connection.inputStream))

                    val buffer = StringBuffer()
                    // Lines are joined without separators, so the parser sees the page as one
                    // string; any failure returns an empty string, which parses to an empty list.
                    for (line in reader.readLines()) {
                        buffer.append(line)
                    }

                    val response = buffer.toString()
                    return response
                } catch (e: MalformedURLException) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                } finally {
                    connection?.disconnect()
                    try {
                        reader?.close()

                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
                return ""
            }

            /**
             * Example: in the text img data-src="I" followed by a
             * href="/store/apps/details?id=com.x.y" and later title="T", one pass yields imageUrl
             * I, packageName com.x.y and title T.
             */
            override fun onPostExecute(result: String) {
                var result = result
                super.onPostExecute(result)
                val appList: ArrayList<App> = ArrayList<App>()
                var title = ""
                var packageName = ""
                var imageUrl = ""
                var tempPackageName = ""
                try {
                    // Only links whose package id starts with com match.
                    val searchString = "a href=\"/store/apps/details?id=com"

                    // A repeated package name does not count towards the seven entries
                    var i = 0
                    while (i < 7) {
                        val startJson = result.indexOf(searchString)
                        // Once no more links match, the remaining passes do nothing.
                        if (startJson != -1) {
                            // The image URL is the value of the last img data-src attribute before
                            // the link, up to its closing quote.
                            val startIndex = result.substring(0, startJson).lastIndexOf("img data-src=\"") + "img data-src=\"".length
                            val imageSubstring = result.substring(0, startJson).substring(startIndex)
                            imageUrl = imageSubstring.substring(0, imageSubstring.indexOf('\"', startIndex = 0, ignoreCase = false))

                            val packageNameSubstring = result.substring(startJson)
                            // The package name runs from the first com after the link start up to
                            // the next quote.
                            val packgeNameStartindex = packageNameSubstring.indexOf("com", startIndex = 0, ignoreCase = false)
                            val packageNameEndMatch = packageNameSubstring.substring(startIndex = packgeNameStartindex)
                            packageName = packageNameEndMatch.substring(0, packageNameEndMatch.indexOf('\"', startIndex = 0, ignoreCase = false))

                            // The title comes from the first title attribute after the link.
                            val titleSubstring=packageNameSubstring.substring(packageNameSubstring.indexOf("title=\"", 0, false) + "title=\"".length)
                            title = titleSubstring.substring(0, titleSubstring.indexOf('"', 0, false))

                            // Dropping the text through the matched link makes the next indexOf
                            // find the following link.
                            result = packageNameSubstring.substring(searchString.length)
                            // Only the previous entry is compared, ignoring case, so a package is
                            // dropped only when it repeats immediately; continue bypasses i++.
                            if (tempPackageName.equals(packageName, true)) {
                                continue
                            }
                            val app = App(packageName, title, imageUrl)
                            appList.add(app)
                            Log.d("applist", "imageUrl:$imageUrl\npackageName:$packageName\ntitle:$title")

                            tempPackageName = packageName
                        }
                        i++
                    }

                } catch (e: Exception) {
                    // A parse error keeps the apps found before it.
                    e.printStackTrace()
                }

                // Sorted by appName, so the rows appear alphabetically.
                appList.sortWith(Comparator {
                    app, t -> app.appName.compareTo(t.appName)
                })
                // True marks the list as freshly downloaded, so the listener caches it.
                listener.onAppListLiveDataCreated(appList, true)
            }
        }
    }

    interface PlayStoreListener {
        /**
         * Receives the app list; the flag says whether the list came from the network and should
         * be written to the cache.
         */
        fun onAppListLiveDataCreated(appList: ArrayList<App>?, willWriteToStorage: Boolean)
    }
}
