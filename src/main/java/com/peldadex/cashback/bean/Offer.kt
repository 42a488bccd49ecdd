/*
 * Offer describes a shop deal: a price plus an extra comment price, an expiry time, a destination
 * link, a preview image and a shop name. Instances come from server JSON through fromJson or are
 * rebuilt from a Parcel, and both paths end in the main constructor. The constructor caches the
 * formatted expiry text once, while secondsLeft recomputes the remaining time on every call.
 * Parcel reading mirrors writeToParcel field by field. equals and hashCode cover all twelve stored
 * fields.
 */
package com.peldadex.cashback.bean

import android.os.Parcel
import android.os.Parcelable
import com.peldadex.cashback.util.DateUtils
import org.json.JSONException
import org.json.JSONObject
import java.math.BigDecimal

class Offer : Parcelable {
    val id: Int
    val title: String
    val description: String
    val price: Double
    /**
     * state and liked are mutable yet take part in equals and hashCode, so changing either one on
     * an Offer stored in a hash-based collection changes its hash while it sits there.
     */
    var state: Int = 0
    val destinationUrl: String
    private val expiresDate: Long
    val previewImageUrl: String
    val category: Int
    val shopName: String
    var liked: Boolean = false
    val commentPrice: Double

    val totalPrice: String
        get() = BigDecimal(price.toString()).add(BigDecimal(commentPrice.toString())).toString()

    /**
     * The text is fixed at construction and, unlike secondsLeft, does not change as time passes.
     */
    val expiresDateText: String

    /**
     * The seconds left until the offer expires; the stored expiry is in seconds, scaled to
     * milliseconds for DateUtils.secondsUntil.
     */
    fun secondsLeft(): Long {
        return DateUtils.secondsUntil(expiresDate * 1000L)
    }

    constructor(
        id: Int,
        title: String,
        description: String,
        price: Double,
        state: Int,
        destination_url: String,
        expires_date: Long,
        preview_imge_url: String,
        category: Int,
        shopName: String,
        liked: Boolean,
        commentPrice: Double
    ) {
        this.id = id
        this.title = title
        this.description = description
        this.price = price
        this.state = state
        this.destinationUrl = destination_url
        this.expiresDate = expires_date
        this.previewImageUrl = preview_imge_url
        this.category = category
        this.shopName = shopName
        this.liked = liked
        this.commentPrice = commentPrice
        this.expiresDateText = DateUtils.formatTimestamp(expiresDate * 1000L)
    }


    /**
     * Fields are read in the order writeToParcel writes them. Here any non-zero byte counts as
     * liked, while Order and Notification accept only the byte 1.
     */
    constructor(src: Parcel) : this(
        src.readInt(),
        src.readString(),
        src.readString(),
        src.readDouble(),
        src.readInt(),
        src.readString(),
        src.readLong(),
        src.readString(),
        src.readInt(),
        src.readString(),
        src.readByte().toInt() != 0,
        src.readDouble()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(title)
        dest.writeString(description)
        dest.writeDouble(price)
        dest.writeInt(state)
        dest.writeString(destinationUrl)
        dest.writeLong(expiresDate)
        dest.writeString(previewImageUrl)
        dest.writeInt(category)
        dest.writeString(shopName)
        dest.writeByte((if (liked) 1 else 0).toByte())
        dest.writeDouble(commentPrice)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        val that = other as Offer

        if (id != that.id) return false
        if (title != that.title) return false
        if (description != that.description) return false
        // Double.compare treats NaN as equal to itself and tells 0.0 apart from -0.0. This matches
        // the doubleToLongBits hashing below, so equal offers always share a hash.
        if (java.lang.Double.compare(that.price, price) != 0) return false
        if (state != that.state) return false
        if (destinationUrl != that.destinationUrl) return false
        if (expiresDate != that.expiresDate) return false
        if (previewImageUrl != that.previewImageUrl) return false
        if (category != that.category) return false
        if (shopName != that.shopName) return false
        return if (liked != that.liked) false else java.lang.Double.compare(
            that.commentPrice,
            commentPrice
        ) == 0
    }

    override fun hashCode(): Int {
        var result = id
        result = 31 * result + title.hashCode()
        result = 31 * result + description.hashCode()
        var temp: Long
        // The double's raw IEEE bits are folded from 64 to 32 bits by xoring their two halves, the
        // same scheme used for expiresDate.
        temp = java.lang.Double.doubleToLongBits(price)
        result = 31 * result + (temp xor temp.ushr(32)).toInt()
        result = 31 * result + state
        result = 31 * result + destinationUrl.hashCode()
        result = 31 * result + (expiresDate xor expiresDate.ushr(32)).toInt()
        result = 31 * result + previewImageUrl.hashCode()
        result = 31 * result + category
        result = 31 * result + shopName.hashCode()
        result = 31 * result + if (liked) 1 else 0
        temp = java.lang.Double.doubleToLongBits(commentPrice)
        result = 31 * result + (temp xor temp.ushr(32)).toInt()
        return result
    }

    override fun toString(): String {
        return "Offer(id=$id, title=$title, description=$description, price=$price, state=$state, destination_url=$destinationUrl, expires_date=$expiresDate, preview_imge_url=$previewImageUrl, category=$category, shopName=$shopName, is_like=$liked, commentPrice=$commentPrice)"
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<Offer> = object : Parcelable.Creator<Offer> {
            override fun createFromParcel(source: Parcel): Offer {
                return Offer(source)
            }

            override fun newArray(size: Int): Array<Offer?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Every key is required and throws JSONException when it is missing or has the wrong type,
         * except is_like. optBoolean turns an absent is_like into false. Key names must match the
         * server's spelling exactly, including preview_imge_url.
         */
        @Throws(JSONException::class)
        fun fromJson(jsonObj: JSONObject): Offer {
            val id = jsonObj.getInt("id")
            val title = jsonObj.getString("title")
            val description = jsonObj.getString("description")
            val price = jsonObj.getDouble("price")
            val state = jsonObj.getInt("state")
            val destinationUrl = jsonObj.getString("destination_url")
            // expires_date is taken to be in seconds, since both the constructor and secondsLeft
            // multiply it by 1000.
            val expiresDate = jsonObj.getLong("expires_date")
            val previewImageUrl = jsonObj.getString("preview_imge_url")
            val category = jsonObj.getInt("category")
            val shopName = jsonObj.getString("shop_name")
            val liked = jsonObj.optBoolean("is_like")
            val commentPrice = jsonObj.getDouble("comment_price")

            return Offer(
                id, title, description, price, state,
                destinationUrl, expiresDate, previewImageUrl, category, shopName, liked, commentPrice
            )
        }
    }
}
