/*
 * Shown once after a first registration; its button opens MainActivity with "go_wallet" set to
 * true and finishes, so going back does not return here.
 */
package com.peldadex.cashback

import android.content.Intent
import android.os.Bundle
import kotlinx.android.synthetic.main.activity_register_rewards.*

class RegisterRewardsActivity : BaseActionbarActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_rewards)
        btn_check_here.setOnClickListener {
            var intent = Intent(this, MainActivity::class.java)
            intent.putExtra("go_wallet", true)
            startActivity(intent)
            finish()
        }
    }
}
