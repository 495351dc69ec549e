/*
 * Converts values Room cannot store directly into columns and back. Dates become epoch-millisecond
 * longs, FileType becomes its int value, and file, image, string and label lists or beans become
 * JSON text through JsonUtils. Every convert method maps null to null. The revert methods for
 * lists, beans and FileType never return null: a null column becomes an empty ArrayList, a freshly
 * constructed default object or FileType.UNKNOWN.
 */
package com.zenvavia.aiwriter.room

import android.arch.persistence.room.TypeConverter
import com.zenvavia.aiwriter.clipboard.JsonUtils
import com.zenvavia.aiwriter.constants.FileType
import com.zenvavia.aiwriter.model.FileBean
import com.zenvavia.aiwriter.model.ImagesBean
import com.zenvavia.aiwriter.room.bean.LabelEntity
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.util.Date

class AiWriteTypeConverters {

    @TypeConverter
    fun fromTimestamp(value: Long?): Date? {
        return if (value == null) null else Date(value)
    }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? {
        return date?.time
    }

    @TypeConverter
    fun convertFileList(value:List<FileBean>?):String?{
        return value?.run { JsonUtils.toJson(this) }
    }

    @TypeConverter
    fun revertFileList(value:String?):List<FileBean>{
        return value?.run {
            // The anonymous TypeToken subclass keeps List<FileBean> as a full generic type at
            // runtime, so parsing can build FileBean elements; List::class alone would lose the
            // element type.
            val listType: Type = object : TypeToken<List<FileBean>>() {}.type
            JsonUtils.fromJsonList<FileBean>(value, listType)
        } ?: ArrayList()
    }

    @TypeConverter
    fun convertImagesBean(images: ImagesBean?): String? {
        return images?.run { JsonUtils.toJson(images) }
    }

    @TypeConverter
    fun revertImagesBean(value:String?): ImagesBean {
        // A null column yields a default ImagesBean, so NoteEntity readers get an object even when
        // no images were stored.
        return value?.run { JsonUtils.fromJson(value,ImagesBean::class.java) } ?: ImagesBean()
    }

    @TypeConverter
    fun convertFileType(value: FileType?):Int?{
        return value?.run { this.value }
    }

    @TypeConverter
    fun  revertFileType(value: Int?): FileType {
        // A null stored int reads as FileType.UNKNOWN; a non-null int is resolved by
        // FileType.fromValue.
        return value?.run { FileType.fromValue(this) } ?: FileType.UNKNOWN
    }

    @TypeConverter
    fun convertFileBean(bean: FileBean?):String?{
        return bean?.run { JsonUtils.toJson(bean) }
    }

    @TypeConverter
    fun revertFileBean(value: String?): FileBean {
        return value?.run { JsonUtils.fromJson(value,FileBean::class.java) } ?: FileBean()
    }

    @TypeConverter
    fun convertStringList(list:List<String>?):String?{
        return list?.run { JsonUtils.toJson(list) }
    }

    @TypeConverter
    fun revertStringList(value:String?):List<String>{
        return value?.run {
            // Same TypeToken approach as the file list, here keeping String as the element type.
            val listType: Type = object : TypeToken<List<String>>() {}.type
            JsonUtils.fromJsonList<String>(value, listType)
        } ?: ArrayList()
    }

    @TypeConverter
    fun convertLabelList(list:List<LabelEntity>?):String?{
        return list?.run { JsonUtils.toJson(list) }
    }

    @TypeConverter
    fun revertLabelList(value:String?):List<LabelEntity>{
        return value?.run {
            val listType: Type = object : TypeToken<List<LabelEntity>>() {}.type
            JsonUtils.fromJsonList<LabelEntity>(value, listType)
        } ?: ArrayList()
    }
}
