/*
 * Submits an order number for an order, optionally with a screenshot taken by camera or picked
 * from the gallery. The picture flow matches the chooser, permission retry and compress steps: a
 * granted permission request re-enters takePicture or pickFromGallery, and onActivityResult fills
 * compressedFile and sets hasPicture. The upload button needs the order_id extra and a non-empty
 * order number, but not a picture. On success, CheckoutState.submitOrder runs, then RESULT_OK is
 * returned and the activity finishes.
 */
package com.peldadex.cashback

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.v7.app.AlertDialog
import com.peldadex.cashback.cache.CheckoutState
import com.peldadex.cashback.dialog.WaitDialog
import com.peldadex.cashback.toast.showToast
import com.peldadex.cashback.util.ImageCompressor
import com.peldadex.cashback.util.PathUtils
import com.peldadex.cashback.util.PermissionUtils
import com.peldadex.cashback.util.ThreadUtils
import com.peldadex.cashback.util.UriUtils
import com.sdk.base.core.http.ApiCallback
import com.sdk.base.core.http.HttpClient
import kotlinx.android.synthetic.main.activity_upload.*
import java.io.File

class UploadOrderActivity : BaseActionbarActivity() {



    /**
     * Built on first use, so only when an upload actually starts.
     */
    val dialog by lazy { WaitDialog.createDialog(this) }
    /**
     * The only image path this screen sends. It is built when the activity object is constructed.
     */
    val compressedFile = File(PathUtils.saveImageDir() + "compress_offer.jpg")
    /**
     * Stays -1 when the intent has no order_id, and the upload is then blocked.
     */
    var orderId = -1
    var hasPicture = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload)
        orderId = intent.getIntExtra("order_id", -1)
        select_picture.setOnClickListener {
            showPickDialog()
        }
        upload.setOnClickListener {
            if (orderId == -1) {
                showToast("The order is invalid")
                return@setOnClickListener
            }
            // Checks only for an empty string, so an order number of only spaces still passes.
            if (et_order.text.toString().isEmpty()) {
                showToast("Please enter the order number")
                return@setOnClickListener
            }
            // A missing picture is not an error here; the upload goes out with a null file list.
            uploadImage(orderId, et_order.text.toString(), if (hasPicture) compressedFile.absolutePath else null)
        }
    }

    /**
     * Camera output target; it is compressed into compressedFile when request code 1 returns.
     */
    val pictureFile by lazy { File(PathUtils.saveImageDir() + "offer.jpg") }

    fun showPickDialog(){
        AlertDialog.Builder(this).setItems(R.array.take_picture_method) { dialog, which ->
            dialog.dismiss()
            if (which == 0){
                takePicture()
            }else{
                pickFromGallery()
            }
        }.show()
    }

    fun takePicture() {
        // Camera use also checks READ_EXTERNAL_STORAGE. Missing permissions are requested under
        // code 1, so a grant calls takePicture again.
        var deniedPermissions = PermissionUtils.findDeniedPermissions(this, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
        if (deniedPermissions.isEmpty()) {
            ImageCompressor.takePicture(this, pictureFile)
        }else{
            PermissionUtils.requestPermissions(this, 1, deniedPermissions)
        }
    }

    fun pickFromGallery(){
        var deniedPermissions = PermissionUtils.findDeniedPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE)
        if (deniedPermissions.isEmpty()) {
            ImageCompressor.pickImage(this)
        }else{
            // Code 2 routes a granted result back to pickFromGallery.
            PermissionUtils.requestPermissions(this, 2, deniedPermissions)
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // On a cancel, the existing preview and hasPicture are kept.
        if (resultCode == Activity.RESULT_OK) {
            // request code 1: camera, 2: gallery
            when(requestCode) {
                1 -> {
                    ImageCompressor.compress(pictureFile.absolutePath, compressedFile, 720, 1080)
                    select_picture.setImageBitmap(BitmapFactory.decodeFile(pictureFile.absolutePath))
                    hasPicture = true
                }
                2 -> {
                    // A null Uri and an unresolvable path both show the retry toast and leave
                    // hasPicture unchanged.
                    intent?.data?.let {
                        val path = UriUtils.getPath(this, it)
                        if (!path.isNullOrEmpty()) {
                            select_picture.setImageURI(it)
                            ImageCompressor.compress(path, compressedFile, 720, 1080)
                            hasPicture = true
                        } else{
                            showToast("The picture is unusual, please choose again")
                        }
                    }?: showToast("The picture is unusual, please choose again")
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only a grant of every requested permission repeats the action; any denial stops here.
        if (PermissionUtils.allGranted(requestCode, permissions, grantResults)) {
            when (requestCode) {
                1 -> {
                    takePicture()
                }
                2 -> {
                    pickFromGallery()
                }
            }
        }
    }

    private fun uploadImage(orderId: Int, orderNo: String, imagePath: String?) {
        // Null rather than an empty list when no picture was chosen.
        val files = if (imagePath != null) listOf(imagePath) else null
        dialog.show()
        ThreadUtils.execute(true, Runnable {
            HttpClient.upload("https://api.rewards.example/order_img", object : ApiCallback {
                override fun onError(errorCode: Int, errMsg: String) {
                    dialog.dismiss()
                    showToast(errMsg)
                }

                override fun onSuccess(data: String) {
                    CheckoutState.submitOrder()
                    dialog.dismiss()
                    showToast("upload successfully")
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }, files, mapOf("order" to orderId.toString(), "orderNo" to orderNo))
        })

    }
}
