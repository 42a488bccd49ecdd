/*
 * User is a mutable holder of account fields, all nullable except id, which defaults to zero.
 */
package com.peldadex.cashback.bean

class User {
    var id: Int = 0
    var name: String? = null
    var email: String? = null
    var avatar: String? = null
    var token: String? = null
    var phone: String? = null
    var categaries: List<String>? = null
    var password: String? = null
    var state: String? = null
}
