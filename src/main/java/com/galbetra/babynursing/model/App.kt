/*
 * Parcelable and Serializable value holding an app's package name, display name and image URL.
 * writeToParcel writes the three strings in a fixed order, and the Parcel constructor, reached
 * through CREATOR, reads them back in that same order.
 */
package com.galbetra.babynursing.model

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

class App : Parcelable, Serializable {
    var packageName: String = ""
    var appName: String = ""
    var imageUrl: String = ""

    constructor(packageName: String = "", appName: String = "", imageUrl: String = "") {
        this.packageName = packageName
        this.appName = appName
        this.imageUrl = imageUrl
    }

    /**
     * A null parcel leaves all three fields empty, and any null string read from the parcel
     * becomes an empty string.
     */
    constructor(`in`: Parcel?) {
        `in`?.let { packageName = `in`.readString() ?: "" }
        `in`?.let { appName = `in`.readString() ?: "" }
        `in`?.let { imageUrl = `in`.readString() ?: "" }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(packageName)
        dest.writeString(appName)
        dest.writeString(imageUrl)
    }

    companion object {
        val CREATOR: Parcelable.Creator<App> =
            object : Parcelable.Creator<App> {
                override fun createFromParcel(`in`: Parcel?): App {
                    return App(`in`)
                }

                override fun newArray(size: Int): Array<App?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
