/*
 * Finds, lists, deletes, renames and media-indexes screen recordings and screenshots on external
 * storage, and turns content or document Uris back into file paths. Every literal it needs (folder
 * names, extensions, log text, the broadcast action, authorities, column names) is built at run
 * time by decode from slices of encodedStrings. getVideos and geImgs share one flow: check the
 * folder, list it, sort newest first with FileComparator, keep files whose lowercased name ends
 * with a decoded suffix, and wrap each in a bean. deleteFile and reNameFile end by calling
 * indexFile so the media scanner sees the change, and getPathFromUri dispatches on authority or
 * scheme, falling back to queryAbsolutePath for rows in the media store.
 */
package com.pd.ScreenRecording.util.file

import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Log

import androidx.core.content.FileProvider

import com.ido.screen.record.bean.VideoInfo

import java.io.File
import java.util.Locale

import unnamed.ImgInfo

object AVFileUtil {
    /**
     * Each string lives in a contiguous slice addressed by a half-open [start, end) range, and
     * reads as text only with the key its call site passes.
     */
    private val encodedStrings = shortArrayOf(
        3915, 3945, 3952, 3951, 3939, 3957, 6411, 6450, 6456, 6447, 6446, 6441, 6462, 6440,
        6561, 6589, 6588, 6566, 6645, 6580, 6566, 6645, 6591, 6580, 6563, 6580, 6651, 6585, 6580, 6587, 6578, 6651,
        6534, 6561, 6567, 6588, 6587, 6578, 14835, 6588, 6587, 6578, 6653, 6566, 6561, 6580, 6567, 6561, 6556, 6587,
        6577, 6576, 6573, 6649, 6645, 6576, 6587, 6577, 6556, 6587, 6577, 6576, 6573, 6652, 1494, 1489, 1499, 1498,
        1479, 1529, 1494, 1491, 1498, 27315, 27327, 27325, 27390, 27313, 27326, 27316, 27298, 27327, 27321, 27316,
        27390, 27296, 27298, 27327, 27302, 27321, 27316, 27317, 27298, 27299, 27390, 27316, 27327, 27303, 27326,
        27324, 27327, 27313, 27316, 27299, 27390, 27316, 27327, 27315, 27301, 27325, 27317, 27326, 27300, 27299,
        22898, 22910, 22908, 22847, 22896, 22911, 22901, 22883, 22910, 22904, 22901, 22847, 22900, 22889, 22885,
        22900, 22883, 22911, 22896, 22909, 22882, 22885, 22910, 22883, 22896, 22902, 22900, 22847, 22901, 22910,
        22898, 22884, 22908, 22900, 22911, 22885, 22882, -10780, -10776, -10774, -10839, -10778, -10775, -10781,
        -10763, -10776, -10770, -10781, -10839, -10761, -10763, -10776, -10767, -10770, -10781, -10782, -10763,
        -10764, -10839, -10774, -10782, -10781, -10770, -10778, -10839, -10781, -10776, -10780, -10766, -10774,
        -10782, -10775, -10765, -10764, -2408, -2397, -2394, -2381, -2394, -7248, -7263, -7244, -7256, 11050, 11046,
        11047, 11069, 11052, 11057, 11069, 9577, 9574, 9571, 9578, 9567, 9582, 9595, 9575, 12070, 12073, 12067,
        12085, 12072, 12078, 12067, 12137, 12078, 12073, 12083, 12066, 12073, 12083, 12137, 12070, 12068, 12083,
        12078, 12072, 12073, 12137, 12042, 12034, 12035, 12046, 12038, 12056, 12052, 12036, 12038, 12041, 12041,
        12034, 12053, 12056, 12052, 12036, 12038, 12041, 12056, 12033, 12046, 12043, 12034, 14723, 14795, 14788,
        14785, 14792, 14813, 14815, 14786, 14811, 14788, 14793, 14792, 14815, -14668, -14683, -14672, -14676, 24669,
        24658, 24663, 24670, 24698, 24665, 24648, 24660, 24663, 24654, 24655, 24670, 24683, 24666, 24655, 24659,
        4750, 4500, 8388, 2997, 7290, 2894, 7707, 4715, 18405, 18407, 18422, 18374, 18407, 18404, 18403, 18423,
        18414, 18422, 18346, 18348, 18348, 18348, 18347, 16404, 16392, 16393, 16403, 16448, 16385, 16403, 16448,
        16394, 16385, 16406, 16385, 16462, 16396, 16385, 16398, 16391, 16462, 16435, 16404, 16402, 16393, 16398,
        16391, 16457, 16462, 16404, 16399, 16428, 16399, 16407, 16389, 16402, 16419, 16385, 16403, 16389, 16456,
        16396, 16399, 16387, 16385, 16396, 16389, 16457, 19459, 19549, 19523, 19530, 17439, 17494, 17496, 17495,
        -26909, -26897, -26898, -26892, -26907, -26888, -26892, -31766, -31763, -31754, -19351, -25078, -25082,
        -25084, -25017, -25080, -25081, -25075, -25061, -25082, -25088, -25075, -25017, -25063, -25061, -25082,
        -25057, -25088, -25075, -25076, -25061, -25062, -25017, -25084, -25076, -25075, -25088, -25080, -25017,
        -25075, -25082, -25078, -25060, -25084, -25076, -25081, -25059, -25062, -30786, -30815, -30804, -30803,
        -30809, -32362, -32366, -32354, -32360, -32358, -25673, -25693, -25678, -25665, -25671, -27267, -27279,
        -27277, -27344, -27265, -27280, -27270, -27284, -27279, -27273, -27270, -27344, -27269, -27290, -27286,
        -27269, -27284, -27280, -27265, -27278, -27283, -27286, -27279, -27284, -27265, -27271, -27269, -27344,
        -27270, -27279, -27267, -27285, -27277, -27269, -27280, -27286, -27283, -31187, -31185, -31180, -31184,
        -31172, -31185, -31196, -19229, -19265, -19272, -19293, -19266, -19283, -19285, -19287, -19229, -25988,
        -26000, -25998, -26063, -25986, -25999, -25989, -26003, -26000, -25994, -25989, -26063, -26001, -26003,
        -26000, -26007, -25994, -25989, -25990, -26003, -26004, -26063, -25989, -26000, -26008, -25999, -25997,
        -26000, -25986, -25989, -26004, -26063, -25989, -26000, -25988, -26006, -25998, -25990, -25999, -26005,
        -26004, -26310, -26327, -26305, -26254, -18453, -18457, -18458, -18436, -18451, -18458, -18436, -18510,
        -18521, -18521, -18452, -18457, -18433, -18458, -18460, -18457, -18455, -18452, -18437, -18521, -18440,
        -18435, -18454, -18460, -18463, -18453, -18473, -18452, -18457, -18433, -18458, -18460, -18457, -18455,
        -18452, -18437, -28954, -28936, -28955, -28935, -28976, -28959, -28959, -28940, -28929, -28939, -28940,
        -28939, -28968, -28939, -28999, -28993, -28993, -28993, -29000, -31899, -31895, -31896, -31886, -31901,
        -31896, -31886, -19403, -19398, -19393, -19402, -26069, -26076, -26079, -26072, -26100, -26065, -26050,
        -26078, -26079, -26056, -26055, -26072, -26083, -26068, -26055, -26075, -8189, -7399, -7371, -14268, -8309,
        -14145, -8726, -11878, -31792, -31796, -31795, -31785, -31868, -31803, -31785, -31868, -31794, -31803,
        -31790, -31803, -31862, -31800, -31803, -31798, -31805, -31862, -31753, -31792, -31786, -31795, -31798,
        -31805, -31859, -31862, -31792, -31797, -31768, -31797, -31789, -31807, -31786, -31769, -31803, -31785,
        -31807, -31860, -31859, -26731, -26666, -26677, -26737, -9796, -9808, -9807, -9813, -9798, -9817, -9813,
        -14468, -14477, -14474, -14465, -14518, -14469, -14482, -14478, -9977, -9981, -9969, -9975, -9973, -9919,
        -9916, -1138, -1135, -1124, -1123, -1129, -1065, -1070, 14539, 14535, 14534, 14556, 14541, 14544, 14556,
        12936, 12939, 12931, 12983, 12934, 12947, 12943, 9494, 9501, 9487, 9512, 9497, 9484, 9488
    )

    /**
     * Evaluated once, when the object is first initialised: storage root, separator, decoded
     * folder name and a trailing separator, so callers can append a file name directly.
     */
    val SCREEN_RECORD_PATH = Environment.getExternalStorageDirectory().path + File.separator + decode(
        0,
        6,
        3846
    ) + File.separator

    /**
     * Built the same way as SCREEN_RECORD_PATH from a different slice and key.
     */
    val SCREEN_IMG_PATH = Environment.getExternalStorageDirectory().path + File.separator + decode(
        6,
        14,
        6491
    ) + File.separator

    /**
     * 创建目录
     */
    fun createDirectory(path: String) {
        val dir =
            File(path)
        // Nothing happens when the path already exists, even if it is a regular file; mkdirs also
        // creates missing parent folders, and its result is not checked here.
        if (!dir.exists()) {
            dir.mkdirs()
        }
    }

    /**
     * 判断文件是否存在
     */
    fun fileIsExist(path: String): Boolean {
        val file =
            File(path)
        // True for directories as well as files.
        return file.exists()
    }

    /**
     * 获取文件夹下的视频文件
     */
    fun getVideos(fileAbsolutePath: String): ArrayList<BaseObservableBean> {
        // The list is filled in the order of the sorted listing; callers get an empty list, never
        // null, when nothing matches.
        val video_bean_array =
            ArrayList<BaseObservableBean>()
        val needVideoFile =
            File(fileAbsolutePath)
        // A missing folder is logged and gives an empty list instead of an error.
        if (!needVideoFile.exists()) {
            Log.e(
                decode(
                    609,
                    611,
                    -16554
                ),
                decode(
                    611,
                    617,
                    -31054
                )
            )
            return video_bean_array
        }
        val subFiles = needVideoFile.listFiles()
        // listFiles returns null when the path is not a directory or cannot be read.
        if (subFiles == null) {
            return video_bean_array
        }
        // A comparator failure is caught, and the loop then walks the array in whatever order it
        // holds.
        try {
            subFiles.sortWith(
                FileComparator()
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        var i = 0
        val length = subFiles.size
        while (i < length) {
            // Each entry has its own try, so one failing file only drops that entry and the rest
            // are still listed.
            try {
                if (!subFiles[i].isDirectory) {
                    // Trimming removes leading and trailing characters up to space, and
                    // lowercasing makes the suffix test case-insensitive.
                    var name =
                        subFiles[i].name.trim { it <= ' ' }
                    name = name.lowercase(Locale.getDefault())
                    if (name.endsWith(
                            decode(
                                656,
                                660,
                                -26693
                            )
                        )
                    ) {
                        val info =
                            VideoInfo()
                        // The id is the index in the sorted listing, counting skipped entries, so
                        // ids can have gaps: for [folder, match, other, match] the ids are 1 and
                        // 3.
                        info.id = i
                        info.path = subFiles[i].path
                        info.name = getFileNameNoEx(subFiles[i].name)
                        // A null duration throws here, and the catch below drops that file.
                        info.duration = AudioVideoUtils.getVideoDuration(subFiles[i].path)!!
                        // Size is looked up only for a positive duration; files with zero or
                        // negative duration are still added, just without a size.
                        if (info.duration > 0) {
                            val size = FileSizeUtil.getAutoFileOrFilesSize(info.path!!)
                            if (size != "") {
                                info.size = size
                            }
                        }
                        video_bean_array.add(info)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            i++
        }
        return video_bean_array
    }

    /**
     * 获取文件夹下的图片文件
     */
    fun geImgs(fileAbsolutePath: String): ArrayList<BaseObservableBean> {
        // Follows the same steps as getVideos but accepts two suffixes and fills no duration or
        // size.
        val img_bean_array =
            ArrayList<BaseObservableBean>()
        val needImgFile =
            File(fileAbsolutePath)
        if (!needImgFile.exists()) {
            Log.e(
                decode(
                    290,
                    292,
                    19931
                ),
                decode(
                    292,
                    298,
                    17731
                )
            )
            return img_bean_array
        }
        val subFiles = needImgFile.listFiles()
        if (subFiles == null) {
            return img_bean_array
        }
        try {
            subFiles.sortWith(
                FileComparator()
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        var i = 0
        val length = subFiles.size
        while (i < length) {
            try {
                if (!subFiles[i].isDirectory) {
                    var name =
                        subFiles[i].name.trim { it <= ' ' }
                    name = name.lowercase(Locale.getDefault())
                    // Either of two decoded suffixes qualifies the file.
                    if (name.endsWith(
                            decode(
                                358,
                                362,
                                19501
                            )
                        ) || name.endsWith(
                            decode(
                                362,
                                366,
                                17457
                            )
                        )
                    ) {
                        val info =
                            ImgInfo()
                        info.id = i
                        info.path = subFiles[i].path
                        info.name = getFileNameNoEx(subFiles[i].name)
                        img_bean_array.add(info)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            i++
        }
        return img_bean_array
    }

    // 按修改时间从新到旧排序
    class FileComparator :
        Comparator<File?> {
        /**
         * Larger lastModified sorts first. Equal times return 0, and a null file
         * throws.
         */
        override fun compare(file: File?, other: File?): Int {
            // With times 100 and 200, compare(a@100, b@200) is 200.compareTo(100) = 1, so b is
            // placed before a.
            val fileTime = file!!.lastModified()
            return other!!.lastModified().compareTo(fileTime)
        }
    }

    /**
     * Removes everything from the last dot: "a.b.c" gives "a.b", ".x" gives an empty string, and a
     * name without a dot, an empty name or null is returned unchanged.
     */
    private fun getFileNameNoEx(filename: String?): String? {
        if (filename != null && filename.isNotEmpty()) {
            val dot = filename.lastIndexOf('.')
            if ((dot > -1) && (dot < (filename.length))) {
                return filename.substring(0, dot)
            }
        }
        return filename
    }

    /**
     * 删除指定文件
     */
    fun deleteFile(context: Context, filePath: String, isImg: Boolean): Boolean {
        // flag starts true, so a path that is missing or is a directory reports success without
        // deleting anything.
        var flag = true
        val f = File(filePath)
        if (f.isFile && f.exists()) {
            flag = f.delete()
        }
        try {
            // The broadcast carries a decoded action and points at the recording folder, not at
            // the deleted file; any exception in this block is swallowed, so the return value
            // reflects only the delete.
            val intent = Intent(
                decode(
                    212,
                    257,
                    12103
                )
            )
            val uri: Uri
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.flags =
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                uri =
                    FileProvider.getUriForFile(
                        context,
                        context.packageName + decode(
                            257,
                            270,
                            14765
                        ),
                        File(SCREEN_RECORD_PATH)
                    )
            } else {
                uri = Uri.fromFile(
                    File(SCREEN_RECORD_PATH)
                )
            }
            intent.setData(uri)
            context.sendBroadcast(intent)
            // Reached only when building and sending the broadcast did not throw.
            indexFile(context, filePath)
        } catch (e: Exception) {
        }
        return flag
    }

    /**
     * 重命名
     */
    fun reNameFile(context: Context, oldPath: String, newPath: String): Boolean {
        // Returns true only when the old file exists and renameTo succeeds, and then only the new
        // path is indexed; exceptions are printed and give false.
        try {
            val oldFile =
                File(oldPath)
            if (oldFile.exists()) {
                if (oldFile.renameTo(File(newPath))) {
                    indexFile(context, newPath)
                    return true
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return false
    }

    /**
     * 更新媒体库中的文件索引
     */
    fun indexFile(context: Context, filePath: String) {
        // Asks the media scanner to rescan one path, passing two decoded MIME types.
        val paths =
            arrayOf(
                filePath
            )
        val type =
            arrayOf(
                decode(
                    675,
                    682,
                    -9874
                ),
                decode(
                    682,
                    689,
                    -1032
                )
            )
        // Scanning runs asynchronously; the callback fires later with the scanned path, which is
        // only logged, and the Uri it receives is ignored.
        MediaScannerConnection.scanFile(
            context,
            paths,
            type
        ) { path, _ ->
            Log.e(
                decode(
                    64,
                    73,
                    1471
                ), path
            )
        }
    }

    /**
     * 根据uri获取真实路径
     */
    fun getPathFromUri(context: Context, uri: Uri): String? {
        // Document Uris are matched on three decoded authorities, other Uris on a decoded
        // content-like scheme or file-like scheme, and anything left over returns null.
        if (DocumentsContract.isDocumentUri(
                context,
                uri
            )
        ) {
            when (uri.authority) {
                decode(
                    429,
                    466,
                    -27362
                ) -> {
                    val docId = DocumentsContract.getDocumentId(uri)
                    // The id is split on a one-character decoded pattern into type and remainder;
                    // an id without that character leaves no split[1], and the index error is not
                    // caught here.
                    val split =
                        docId.split(Regex(decode(376, 377, -19373)))
                            .toTypedArray()
                    val type = split[0]

                    // For the matching type the remainder is appended to the storage root, so
                    // "T:dir/f" gives root + "/dir/f"; any other type becomes the decoded prefix +
                    // type + "/" + remainder.
                    return if (decode(
                            466,
                            473,
                            -31139
                        ) == type
                    ) {
                        Environment.getExternalStorageDirectory().absolutePath + "/" + split[1]
                    } else {
                        decode(
                            473,
                            482,
                            -19252
                        ) + type + "/" + split[1]
                    }
                }

                decode(
                    482,
                    523,
                    -26081
                ) -> {
                    val id = DocumentsContract.getDocumentId(uri)
                    val prefix = decode(523, 527, -26296)

                    // replaceFirst treats the prefix as a regular expression. Ids without the
                    // prefix that are not numeric give null.
                    if (id.startsWith(prefix)) {
                        return id.replaceFirst(Regex(prefix), "")
                    }
                    // A numeric id such as "42" is appended as a row id to the decoded base Uri
                    // and resolved through the content resolver.
                    val rowId = id.toLongOrNull() ?: return null
                    return queryAbsolutePath(
                        context,
                        ContentUris.withAppendedId(
                            Uri.parse(
                                decode(
                                    527,
                                    563,
                                    -18552
                                )
                            ), rowId
                        )
                    )
                }

                decode(
                    377,
                    414,
                    -24983
                ) -> {
                    val docId = DocumentsContract.getDocumentId(uri)
                    val split =
                        docId.split(Regex(decode(376, 377, -19373)))
                            .toTypedArray()
                    val type = split[0]
                    // The type picks the images, video or audio external collection of MediaStore;
                    // any other type returns null.
                    val contentUri: Uri
                    if (decode(
                            419,
                            424,
                            -32257
                        ) == type
                    ) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    } else if (decode(
                            414,
                            419,
                            -30776
                        ) == type
                    ) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    } else if (decode(
                            424,
                            429,
                            -25642
                        ) == type
                    ) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    } else {
                        return null
                    }

                    // split[1] must be numeric; toLong throws NumberFormatException otherwise, and
                    // it is not caught here.
                    return queryAbsolutePath(
                        context,
                        ContentUris.withAppendedId(
                            contentUri,
                            split[1].toLong()
                        )
                    )
                }
            }
            return null
        } else if (decode(
                582,
                589,
                -31994
            ) == uri.scheme
        ) {
            // Non-document Uris with this scheme are resolved directly through the content
            // resolver.
            return queryAbsolutePath(context, uri)
        } else if (decode(
                589,
                593,
                -19373
            ) == uri.scheme
        ) {
            // For this scheme the Uri path is already the file path.
            return uri.path
        }
        return null
    }

    /**
     * 查询uri对应的文件路径
     */
    private fun queryAbsolutePath(context: Context, uri: Uri): String? {
        // Requests a single decoded column and reads it from the first row only; a null cursor, an
        // empty result or any exception (including a missing column from getColumnIndexOrThrow)
        // gives null.
        val projection =
            arrayOf(
                decode(
                    188,
                    193,
                    -2361
                )
            )
        val columnName = projection[0]
        var cursor: Cursor? = null
        try {
            cursor =
                context.contentResolver.query(uri, projection, null, null, null)
            if (cursor != null && cursor.moveToFirst()) {
                val columnIndex = cursor.getColumnIndexOrThrow(columnName)
                return cursor.getString(columnIndex)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // The finally block closes the cursor on every path, including the early return inside
            // try.
            cursor?.close()
        }
        return null
    }

    private fun isExternalStorageDocument(uri: Uri): Boolean {
        // True only on an exact match with the decoded authority; a null authority gives false.
        return decode(114, 151, 22801) == uri.authority
    }

    private fun isDownloadsDocument(uri: Uri): Boolean {
        // Same exact-match test against a different decoded authority.
        return decode(73, 114, 27344) == uri.authority
    }

    private fun isMediaDocument(uri: Uri): Boolean {
        // Same exact-match test against a third decoded authority.
        return decode(151, 188, -10873) == uri.authority
    }

    // 解码字符串表中 [start, end) 段的字符
    private fun decode(start: Int, end: Int, key: Int): String {
        // Output length is end - start, so equal bounds give an empty string, end below start
        // throws NegativeArraySizeException, and a range past the table throws
        // ArrayIndexOutOfBoundsException.
        val dataLength = end - start
        val charArray = CharArray(dataLength)
        for (index in 0..<dataLength) {
            // XOR is done on the sign-extended Int values, and toChar keeps the low 16 bits, so a
            // negative short and a negative key can still yield an ordinary character.
            charArray[index] = (encodedStrings[start + index].toInt() xor key).toChar()
        }
        return String(charArray)
    }
}
