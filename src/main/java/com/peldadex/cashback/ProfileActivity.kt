/*
 * Edits the user's name and avatar. The avatar comes from the camera or the gallery after a
 * permission check, is cropped into pictureFile, and is shown once the crop result returns.
 * Request codes 1 and 2 stand for camera and gallery in both the permission callback and the
 * activity-result callback, and 3 stands for the crop result. Save passes the name and the avatar
 * path to AccountManager and returns RESULT_OK.
 */
package com.peldadex.cashback

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import com.peldadex.cashback.account.AccountManager
import com.peldadex.cashback.toast.showToast
import com.peldadex.cashback.util.ImageCompressor
import com.peldadex.cashback.util.PathUtils
import com.peldadex.cashback.util.PermissionUtils
import kotlinx.android.synthetic.main.activity_profile.*
import java.io.File

class ProfileActivity : BaseActionbarActivity() {
    private var pictureChanged = false

    /**
     * Fixed avatar file: shown at start if it exists, used as the crop's destination, and saved as
     * the profile picture path.
     */
    val pictureFile by lazy { File(PathUtils.saveImageDir() + "photo.png") }

    /**
     * Holds the raw camera capture until it is cropped into pictureFile.
     */
    val temPictureFile by lazy { File(PathUtils.saveImageDir() + "offer.jpg") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        et_username.setText(AccountManager.user.name)
        if (pictureFile.exists()) {
            val bitmap = BitmapFactory.decodeFile(pictureFile.absolutePath)
            photo_profile.setImageBitmap(bitmap)
        }

        save.setOnClickListener {
            val username = et_username.text.toString()
            // Only an empty name is rejected; a name made only of spaces passes.
            if (username.isNullOrEmpty()) {
                showToast("Users can't be empty")
                return@setOnClickListener
            }
            // The avatar path is sent even when no picture was chosen or the file does not exist.
            AccountManager.updateProfile(username, pictureFile.absolutePath)
            setResult(Activity.RESULT_OK)
            finish()
        }

        photo_profile.setOnClickListener {
            showPictureSourceDialog()
        }
    }

    /**
     * Show picture-source selection Dialog
     */
    fun showPictureSourceDialog() {
        AlertDialog.Builder(this)
                .setItems(R.array.take_picture_method) { dialog, which ->
                    dialog.dismiss()
                    // Item 0 opens the camera; any other item opens the gallery.
                    if (which == 0) {
                        openCamera()
                    } else {
                        openGallery()
                    }
                }
                .show()

    }

    /**
     * Request camera, then take picture
     */
    fun openCamera() {
        // Both permissions must be granted before the capture; otherwise the denied ones are
        // requested under code 1, and onRequestPermissionsResult calls this method again.
        val deniedPermissions = PermissionUtils.findDeniedPermissions(this, *arrayOf(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE))
        if (deniedPermissions.isEmpty()) {
            ImageCompressor.takePicture(this, temPictureFile)
        } else {
            PermissionUtils.requestPermissions(this, 1, deniedPermissions)
        }
    }

    /**
     * Request storage, then select picture from gallery
     */
    fun openGallery() {
        // The same flow as openCamera, with storage only and code 2.
        val deniedPermissions = PermissionUtils.findDeniedPermissions(this, *arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE))
        if (deniedPermissions.isEmpty()) {
            ImageCompressor.pickImage(this)
        } else {
            PermissionUtils.requestPermissions(this, 2, deniedPermissions)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                // Crop the captured picture into the avatar file
                val destUri = Uri.fromFile(pictureFile)
                val inputUri: Uri
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    inputUri = FileProvider.getUriForFile(this, "com.peldadex.cashback", temPictureFile)
                } else {
                    inputUri = Uri.fromFile(temPictureFile)
                }
                ImageCompressor.crop(this, inputUri, destUri, 1, 1, 320, 320)
                pictureChanged = true
            } else if (requestCode == 2) {
                // Crop the picked picture into the avatar file
                val pictureUri = data!!.data
                val destUri = Uri.fromFile(pictureFile)
                ImageCompressor.crop(this, pictureUri, destUri, 1, 1, 320, 320)
                pictureChanged = true
            } else if (requestCode == 3) {
                // Show the cropped avatar
                val inputUri: Uri?
                if (data != null && data.data != null) {
                    inputUri = data.data
                } else {
                    inputUri = Uri.fromFile(pictureFile)
                }
                // The crop may return its Uri in data; if it does not, the result is read straight
                // from pictureFile. A null stream leaves the old image, and use closes the stream.
                inputUri?.let { uri ->
                    contentResolver.openInputStream(uri)?.use {
                        val bitmap = BitmapFactory.decodeStream(it)
                        photo_profile.setImageBitmap(bitmap)
                    }
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Acts only when every requested permission was granted; calling openCamera or openGallery
        // again rechecks and now goes ahead. Any denial leaves the screen as it was.
        if (PermissionUtils.allGranted(requestCode, permissions, grantResults)) {
            when (requestCode) {
                1 -> {
                    openCamera()
                }
                2 -> {
                    openGallery()
                }
            }
        }
    }
}
