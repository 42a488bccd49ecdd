/*
 * Starts the camera, gallery and crop activities on behalf of an Activity, and shrinks a picture
 * file before it is uploaded. The caller's onActivityResult tells the answers apart by request
 * codes 1, 2 and 3. compress works on its own from a file path and writes a JPEG.
 */
package com.peldadex.cashback.util

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import java.io.File
import java.io.FileOutputStream

/**
 * Camera, gallery and crop intents, answered in onActivityResult with request codes 1, 2 and 3,
 * and the scaling of a picture before it is uploaded.
 */
object ImageCompressor {

    /**
     * The camera writes the full-size picture into [file].
     */
    fun takePicture(activity: Activity, file: File) {
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority is the package name, so the manifest's FileProvider must be declared
            // with that same authority.
            FileProvider.getUriForFile(activity, activity.packageName, file)
        } else {
            Uri.fromFile(file)
        }
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        // Lets the camera app write to the content URI without holding a storage permission
        // itself.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        activity.startActivityForResult(intent, 1)
    }

    fun pickImage(activity: Activity) {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        intent.type = "image/*"
        activity.startActivityForResult(intent, 2)
    }

    fun crop(activity: Activity, inputUri: Uri, destUri: Uri, aspectX: Int, aspectY: Int, outputX: Int, outputY: Int) {
        val intent = Intent("com.android.camera.action.CROP")
        intent.setDataAndType(inputUri, "image/*")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.putExtra("crop", "true")
        intent.putExtra("aspectX", aspectX)
        intent.putExtra("aspectY", aspectY)
        intent.putExtra("outputX", outputX)
        intent.putExtra("outputY", outputY)
        intent.putExtra("scale", true)
        // The cropped picture goes to destUri instead of coming back as a bitmap in the result
        // intent.
        intent.putExtra("return-data", false)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, destUri)
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString())
        activity.startActivityForResult(intent, 3)
    }

    /**
     * Decodes [path] scaled down by powers of two until it fits [maxWidth] x [maxHeight], and
     * writes it to [destFile] as JPEG.
     */
    fun compress(path: String, destFile: File, maxWidth: Int, maxHeight: Int) {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)
        var sampleSize = 1
        // Worked example: a 4000 x 3000 picture with a 1000 x 1000 limit tries 1 (4000 is too
        // wide), then 2 (2000 is too wide), and stops at 4, decoding to about 1000 x 750.
        while (options.outWidth / sampleSize > maxWidth || options.outHeight / sampleSize > maxHeight) {
            sampleSize *= 2
        }
        options.inJustDecodeBounds = false
        options.inSampleSize = sampleSize
        // If the full decode fails, nothing is written and destFile is left as it was.
        val bitmap = BitmapFactory.decodeFile(path, options) ?: return
        FileOutputStream(destFile).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }
        bitmap.recycle()
    }
}
