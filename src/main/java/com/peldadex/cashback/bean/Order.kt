/*
 * Order records a user's purchase of an Offer. It holds a numeric state, a proof image URL,
 * timestamps in seconds and two payment flags. fromJson parses the nested "offer" object with
 * Offer.fromJson before building the order. The Parcel constructor restores the nested Offer
 * through its own CREATOR, in the order writeToParcel uses. The creation text is formatted once at
 * construction, and equals and hashCode include the whole nested Offer.
 */
package com.peldadex.cashback.bean

import android.os.Parcel
import android.os.Parcelable
import com.peldadex.cashback.util.DateUtils
import org.json.JSONException
import org.json.JSONObject

class Order : Parcelable {
    val id: Int
    /**
     * state is mutable and part of equals and hashCode, so updating it changes the order's hash.
     */
    var state: Int = 0
    val userId: Int
    val offer: Offer
    val orderImageUrl: String
    val createdAt: Long
    val updatedAt: Long
    val orderPayed: Boolean
    val commentPayed: Boolean

    val createdAtText: String

    constructor(
        id: Int,
        state: Int,
        user_id: Int,
        offer: Offer,
        order_imge_url: String,
        created_at: Long,
        updated_at: Long,
        order_paid: Boolean,
        comment_paid: Boolean
    ) {
        this.id = id
        this.state = state
        this.userId = user_id
        this.offer = offer
        this.orderImageUrl = order_imge_url
        this.createdAt = created_at
        this.updatedAt = updated_at
        this.orderPayed = order_paid
        this.commentPayed = comment_paid
        this.createdAtText = DateUtils.formatTimestamp(createdAt * 1000L)
    }


    /**
     * The read order must match writeToParcel. The nested offer is resolved with Offer's class
     * loader, and each payment flag is true only when its byte is exactly 1.
     */
    constructor(src: Parcel) : this(
        src.readInt(),
        src.readInt(),
        src.readInt(),
        src.readParcelable(Offer::class.java.classLoader),
        src.readString(),
        src.readLong(),
        src.readLong(),
        src.readByte().toInt() == 1,
        src.readByte().toInt() == 1
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeInt(state)
        dest.writeInt(userId)
        // writeParcelable records the Offer's class name before its fields, which lets
        // readParcelable rebuild it on the other side.
        dest.writeParcelable(offer, flags)
        dest.writeString(orderImageUrl)
        dest.writeLong(createdAt)
        dest.writeLong(updatedAt)
        dest.writeByte((if (orderPayed) 1 else 0).toByte())
        dest.writeByte((if (commentPayed) 1 else 0).toByte())
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        val order = other as Order

        if (id != order.id) return false
        if (state != order.state) return false
        if (userId != order.userId) return false
        if (offer != order.offer) return false
        if (orderImageUrl != order.orderImageUrl) return false
        if (createdAt != order.createdAt) return false
        if (updatedAt != order.updatedAt) return false
        return if (orderPayed != order.orderPayed) false else commentPayed == order.commentPayed
    }

    override fun hashCode(): Int {
        var result = id
        result = 31 * result + state
        result = 31 * result + userId
        result = 31 * result + offer.hashCode()
        result = 31 * result + orderImageUrl.hashCode()
        result = 31 * result + (createdAt xor createdAt.ushr(32)).toInt()
        result = 31 * result + (updatedAt xor updatedAt.ushr(32)).toInt()
        result = 31 * result + if (orderPayed) 1 else 0
        result = 31 * result + if (commentPayed) 1 else 0
        return result
    }

    override fun toString(): String {
        return "Order(id=$id, state=$state, user=$userId, offer=$offer, order_imge_url=$orderImageUrl, create_at=$createdAt, update_at=$updatedAt, orderPayed=$orderPayed, commentPayed=$commentPayed)"
    }

    companion object {
        /**
         * These are plain vals and not const, so Java code reads them through Order.Companion
         * getters instead of static fields.
         */
        val STATE_FIRST = 1
        val STATE_SECOND = 2
        val STATE_THIRD = 3
        val STATE_FOURTH = 4
        val STATE_FIFTH = 5
        @JvmField
        val CREATOR: Parcelable.Creator<Order> = object : Parcelable.Creator<Order> {
            override fun createFromParcel(source: Parcel): Order {
                return Order(source)
            }

            override fun newArray(size: Int): Array<Order?> {
                return arrayOfNulls(size)
            }
        }

        @Throws(JSONException::class)
        fun fromJson(jsonObj: JSONObject): Order {
            val id = jsonObj.getInt("id")
            val state = jsonObj.getInt("state")
            // The user id comes from the key "user", not "user_id".
            val userId = jsonObj.getInt("user")
            // A missing or malformed nested offer throws JSONException, and that failure aborts
            // the whole order parse.
            val offer = Offer.fromJson(jsonObj.getJSONObject("offer"))
            val orderImageUrl = jsonObj.getString("order_imge_url")
            val createdAt = jsonObj.getLong("created_at")
            val updatedAt = jsonObj.getLong("updated_at")
            // comment_paid is read before order_paid, but the constructor takes order_paid first.
            // Both are required booleans.
            val commentPaid = jsonObj.getBoolean("comment_paid")
            val orderPaid = jsonObj.getBoolean("order_paid")

            return Order(
                id,
                state,
                userId,
                offer,
                orderImageUrl,
                createdAt,
                updatedAt,
                orderPaid,
                commentPaid
            )
        }
    }
}
