/*
 * Notification is a typed message whose payload is either an Offer or an Order, passed between
 * Android components as a Parcelable. The main constructor takes timestamps in seconds and caches
 * formatted creation and update texts. The Parcel constructor reads fields in exactly the order
 * writeToParcel writes them, and CREATOR exposes that constructor to the framework. equals and
 * hashCode cover every stored field, including the nested content.
 */
package com.peldadex.cashback.bean

import android.os.Parcel
import android.os.Parcelable
import com.peldadex.cashback.util.DateUtils

class Notification : Parcelable {
    val type: Int
    val title: String
    val message: String
    private val updatedAt: Long
    private val createdAt: Long
    val content: Parcelable
    var readed: Boolean = false

    /**
     * Any content that is not an Offer is cast to Order, so a payload of another Parcelable type
     * throws ClassCastException here.
     */
    val contentId: Int
        get() = if (content is Offer) {
            content.id
        } else {
            (content as Order).id
        }
    val createdAtText: String
    val updatedAtText: String

    constructor(
        type: Int,
        title: String,
        message: String,
        updated_at: Long,
        created_at: Long,
        content: Parcelable,
        readed: Boolean
    ) {
        this.type = type
        this.title = title
        this.message = message
        this.updatedAt = updated_at
        this.createdAt = created_at
        this.content = content
        this.readed = readed
        // Timestamps arrive in seconds and are scaled to milliseconds, so 1500 seconds becomes
        // 1500000 ms before formatting; the multiplication is in Long, which avoids Int overflow.
        this.createdAtText = DateUtils.formatTimestamp(createdAt * 1000L)
        this.updatedAtText = DateUtils.formatTimestamp(updatedAt * 1000L)
    }

    /**
     * The read order must stay in step with writeToParcel. readParcelable picks the payload's
     * concrete type from the class name written with it, using Order's class loader to find it.
     */
    constructor(src: Parcel) : this(
        src.readInt(),
        src.readString(),
        src.readString(),
        src.readLong(),
        src.readLong(),
        src.readParcelable(Order::class.java.classLoader),
        src.readByte().toInt() == 1
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(type)
        dest.writeString(title)
        dest.writeString(message)
        dest.writeLong(updatedAt)
        dest.writeLong(createdAt)
        dest.writeParcelable(content, flags)
        // readed travels as one byte, and the reading side treats only the value 1 as true.
        dest.writeByte((if (readed) 1 else 0).toByte())
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        val that = other as Notification

        if (type != that.type) return false
        if (title != that.title) return false
        if (message != that.message) return false
        if (updatedAt != that.updatedAt) return false
        if (createdAt != that.createdAt) return false
        // content is compared with its own equals, which for Offer and Order compares every field.
        return if (content != that.content) false else readed == that.readed
    }

    override fun hashCode(): Int {
        var result = type
        result = 31 * result + title.hashCode()
        result = 31 * result + message.hashCode()
        // Each 64-bit timestamp is folded into an Int by xoring its high and low halves, the same
        // mix as Long.hashCode.
        result = 31 * result + (updatedAt xor updatedAt.ushr(32)).toInt()
        result = 31 * result + (createdAt xor createdAt.ushr(32)).toInt()
        result = 31 * result + content.hashCode()
        result = 31 * result + if (readed) 1 else 0
        return result
    }

    override fun toString(): String {
        return "Notification(type=$type, title=$title, message=$message, updated_at=$updatedAt, created_at=$createdAt, content=$content, readed=$readed)"
    }


    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<Notification> = object : Parcelable.Creator<Notification> {
            override fun createFromParcel(source: Parcel): Notification {
                return Notification(source)
            }

            override fun newArray(size: Int): Array<Notification?> {
                return arrayOfNulls(size)
            }
        }
    }
}
