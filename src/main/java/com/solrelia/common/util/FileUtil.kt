package com.solrelia.common.util

import com.solrelia.common.crypto.AesCrypto
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader

/**
 * 文件工具类
 * */
object FileUtil {

    /** 10 M */
    private const val FILE_SIZE_M_TEN = 1024 * 1024 * 10

    /**
     * 保存文本内容到文件夹中
     * @param directory 目录
     * @param fileName 文件名
     * @param data 数据
     * */
    fun saveText(directory: File, fileName: String, data: String) {
        // 判断目录是否合法
        if (directory.isDirectory) {
            // The stream is opened in append mode, so each call adds data plus a newline after
            // whatever the file already holds. Any exception is caught and dropped, and the caller
            // gets no result either way.
            try {
                // 文件
                val file = File(directory, fileName)
                // 如果文件不存在, 则新建
                if (!file.exists()) {
                    file.createNewFile()
                }
                // 获取文件写入流, closed by use even when a write fails
                FileOutputStream(file, true).use {
                    // 写入内容
                    it.write(data.toByteArray(Charsets.UTF_8))
                    // 换行
                    it.write("\n".toByteArray(Charsets.UTF_8))
                }
            } catch (e: Exception) {

            }
        }
    }

    /**
     * 删除文件
     * @param directory 目录
     * @param fileName 文件名
     * @param fileSize 文件大小, 默认 10 M
     * */
    fun delete(directory: File, fileName: String, fileSize: Int = FILE_SIZE_M_TEN) {
        // 判断目录是否合法
        if (directory.isDirectory) {
            // 获取文件
            File(directory, fileName).run {
                // 判断文件大小, 默认是 10 M
                if (exists() && length() > fileSize) {
                    // 删除文件
                    delete()
                }
            }
        }
    }

    /**
     * \解密文件
     * @param directory 目录
     * @param fileName 文件名
     * @param password 解密密码
     * */
    fun decryptFile(directory: File, fileName: String, password: String = "PLACEHOLDER_PASSWORD") {
        // 判断目录是否合法
        if (directory.isDirectory) {
            // Output goes to "new_" plus fileName in the same directory. Because saveText appends,
            // running this twice adds to the earlier output instead of replacing it. A line that
            // fails to decrypt (wrong password, corrupt line) removes the output, so no partial
            // file is left.
            try {
                // 获取要解密的文件
                val file = File(directory, fileName)
                // 解密后的文件
                val newFile = File(directory, "new_$fileName")
                // 创建文件读取流, closed by use even when a line fails
                FileReader(file).use {
                    // 创建缓存流读取文件
                    BufferedReader(it).run {
                        // 单行读取
                        var lineTxt: String? = readLine()
                        // Each line is decrypted on its own, so the input must hold one encrypted
                        // value per line, the layout saveText produces. A thrown exception ends
                        // the loop.
                        while (lineTxt != null) {
                            // 存入新文件
                            saveText(
                                directory,
                                newFile.name,
                                AesCrypto.decrypt(lineTxt, password)
                            )
                            // 继续读取
                            lineTxt = readLine()
                        }
                        // 关闭读取流
                        close()
                    }
                }
            } catch (e: Exception) {
                File(directory, "new_$fileName").delete()
            }
        }
    }
}
