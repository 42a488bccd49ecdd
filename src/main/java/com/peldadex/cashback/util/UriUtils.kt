/*
 * Turns a content, document or file Uri into a filesystem path by reading the _data column from
 * the matching content provider. getPath takes the document-aware branch from API 19 on and the
 * plain query below that. Each branch either ends in getDataColumn or returns the Uri's own path,
 * and any lookup that finds no row or fails returns null.
 */
package com.peldadex.cashback.util

import android.annotation.SuppressLint
import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.MediaStore

object UriUtils {


    fun getPath(context: Context, uri: Uri): String? {
        if (Build.VERSION.SDK_INT >= 19) {
            return getPathKitKat(context, uri)
        } else {
            return getPathLegacy(context, uri)
        }
    }

    private fun getPathLegacy(context: Context, uri: Uri): String? {
        return getDataColumn(context, uri, null, null)

    }

    @SuppressLint("NewApi")
    private fun getPathKitKat(context: Context, uri: Uri): String? {
        var filePath: String? = null
        // Document Uris from providers other than media and downloads leave the path null.
        if (DocumentsContract.isDocumentUri(context, uri)) {
            val docId: String = DocumentsContract.getDocumentId(uri)
            // A media document id has the form type:id, such as image:42; the part after the colon
            // is looked up as _id in the external images table.
            if (isMediaDocument(uri)) {

                val split: Array<String> = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                val contentUri: Uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

                val selection: String = "_id=?"
                val selectionArgs: Array<String> = arrayOf(split[1])

                filePath = getDataColumn(context, contentUri, selection, selectionArgs)
            } else if (isDownloadsDocument(uri)) {

                val cont: Uri = Uri.parse("content://downloads/public_downloads")
                // Only a numeric downloads document id names a row; any other id leaves the path
                // null.
                docId.toLongOrNull()?.let {
                    filePath = getDataColumn(context, ContentUris.withAppendedId(cont, it), null, null)
                }
            }
        } else if ("content".equals(uri.getScheme(), ignoreCase = true)) {
            filePath = getDataColumn(context, uri, null, null)
        } else if ("file" == uri.getScheme()) {
            // A file Uri already carries its path, so no provider query is needed.
            filePath = uri.getPath()
        }
        return filePath
    }

    private fun getDataColumn(
        context: Context,
        uri: Uri,
        selection: String?,
        selectionArgs: Array<String>?
    ): String? {

        var cursor: Cursor? = null
        val column: String = "_data"
        val projection: Array<String> = arrayOf(column)
        // Projects only _data; a null cursor, an empty result or any exception, such as a missing
        // column from getColumnIndexOrThrow, yields null, and the finally block closes the cursor
        // even after the early return.
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null)
            if (cursor != null && cursor.moveToFirst()) {
                val columnIndex: Int = cursor.getColumnIndexOrThrow(column)
                return cursor.getString(columnIndex)
            }
        } catch (ignored: Exception) {
        } finally {
            if (cursor != null) cursor.close()
        }
        return null
    }

    private fun isMediaDocument(uri: Uri): Boolean {
        return "com.android.providers.media.documents" == uri.getAuthority()
    }

    private fun isDownloadsDocument(uri: Uri): Boolean {
        return "com.android.providers.downloads.documents" == uri.getAuthority()
    }

}
