/*
 * Lets the user attach one order screenshot, taken with the camera or picked from the gallery, and
 * upload it for an order. A tap on the picture opens a chooser. Each choice first checks
 * permissions, and a granted request re-enters that same choice through
 * onRequestPermissionsResult. onActivityResult passes the image to ImageCompressor.compress with
 * compressedFile as the target and sets hasPicture. The upload button needs hasPicture and a valid
 * order_id extra. On success the activity calls CheckoutState.completeOrder, returns RESULT_OK and
 * finishes.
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
import kotlinx.android.synthetic.main.activity_upload_comment.*
import java.io.File

class UploadCommentActivity : BaseActionbarActivity() {

    val dialog by lazy { WaitDialog.createDialog(this) }

    /**
     * Camera output target, which onActivityResult reads back for request code 1.
     */
    val pictureFile by lazy { File(PathUtils.saveImageDir() + "comment.jpg") }

    /**
     * Only this file path is sent by the upload, never pictureFile or the gallery original. Unlike
     * pictureFile, PathUtils.saveImageDir() is called when the activity object is constructed.
     */
    val compressedFile = File(PathUtils.saveImageDir() + "compress_comment.jpg")
    /**
     * Stays -1 when the launching intent has no order_id, and the upload button then refuses to
     * send.
     */
    var orderId = -1
    /**
     * Set only after an image has been passed to ImageCompressor.compress, so a picked but
     * unusable gallery item leaves it false.
     */
    var hasPicture = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload_comment)
        orderId = intent.getIntExtra("order_id", -1)
        select_picture.setOnClickListener {
            showPickDialog()
        }
        upload.setOnClickListener {
            if (orderId == -1) {
                showToast("The order is invalid")
                return@setOnClickListener
            }
            if (!hasPicture) {
                showToast("Please enter the order screenshots")
                return@setOnClickListener
            }
            uploadImage(orderId, compressedFile.absolutePath)
        }
    }

    fun showPickDialog(){
        // Item index 0 of take_picture_method starts the camera; any other index opens the
        // gallery.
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
        // The camera path also checks READ_EXTERNAL_STORAGE. Any denial requests only the missing
        // permissions under code 1, so a later grant calls takePicture again.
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
        } else{
            PermissionUtils.requestPermissions(this, 2, deniedPermissions)
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // A cancelled capture or pick leaves the preview and hasPicture as they were.
        if (resultCode == Activity.RESULT_OK) {
            // request code 1: camera, 2: gallery
            when(requestCode) {
                1 -> {
                    ImageCompressor.compress(pictureFile.absolutePath, compressedFile, 720, 1080)
                    select_picture.setImageBitmap(BitmapFactory.decodeFile(pictureFile.absolutePath))
                    hasPicture = true
                }
                2 -> {
                    // A null Uri and a Uri that UriUtils cannot resolve to a path both end in the
                    // same retry toast.
                    intent?.data?.let {
                        var path = UriUtils.getPath(this, it)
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
        // The action is retried only when all requested permissions were granted; a denial does
        // nothing more.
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

    private fun uploadImage(orderId: Int, imagePath: String) {
        val files = listOf(imagePath)
        dialog.show()
        ThreadUtils.execute(true, Runnable {
            // Sends the compressed file with the order id as the form field "order"; for example,
            // orderId 42 is sent as "42".
            HttpClient.upload("https://api.rewards.example/comment_img", object : ApiCallback {
                override fun onError(errorCode: Int, errMsg: String) {
                    dialog.dismiss()
                    showToast(errMsg)
                }

                override fun onSuccess(data: String) {
                    // Completes the order state before setting the result, so the caller sees
                    // RESULT_OK only after completeOrder has run.
                    CheckoutState.completeOrder()
                    dialog.dismiss()
                    showToast("upload successfully")
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }, files, mapOf("order" to orderId.toString()))
        })

    }
}
