/*
 * Row holder for one note in a swipeable list. It shows the title with search matches highlighted,
 * a smart time, up to three labels, a thumbnail and a voice icon. bind stores the note and
 * activity and creates the repository that deleteNote uses. A tap on the content opens
 * EditNoteActivity with the note as the "arg_note_bean" extra. Share and confirmed delete go
 * through the listener set by setSwipeListener and do nothing while none is set. Delete takes two
 * taps: the first reveals a confirm button, which bind and any swipe-menu change hide again.
 */
package com.zenvavia.aiwriter.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvavia.aiwriter.AIWriteApplication
import com.zenvavia.aiwriter.AppLog
import com.zenvavia.aiwriter.GlideRequests
import com.zenvavia.aiwriter.R
import com.zenvavia.aiwriter.activity.EditNoteActivity
import com.zenvavia.aiwriter.api.NoteRemoteSource
import com.zenvavia.aiwriter.clipboard.TimeUtils
import com.zenvavia.aiwriter.model.FileBean
import com.zenvavia.aiwriter.repository.NoteRepository
import com.zenvavia.aiwriter.room.RoomAiWriterDatabase
import com.zenvavia.aiwriter.room.bean.LabelEntity
import com.zenvavia.aiwriter.room.bean.NoteEntity
import com.zenvavia.aiwriter.widget.LabelsView
import com.zenvavia.aiwriter.widget.swipemenu.SwipeMenuLayout
import com.zenvavia.lib.pen.cache.PenCacheManager
import java.io.File
import java.io.Serializable

class NoteViewHolder(view: View, private val glide: GlideRequests, private val context: Context) : RecyclerView.ViewHolder(view) {
    private val titleView: TextView = itemView.findViewById(R.id.tv_title)!!
    private val timeView: TextView = itemView.findViewById(R.id.tv_time)!!
    private val voiceIcon: ImageView = itemView.findViewById(R.id.iv_voice)!!
    private val thumbnailView: ImageView = itemView.findViewById(R.id.iv_thumbnail)!!
    private val labelsView: LabelsView = itemView.findViewById(R.id.labels_view)!!
    private val contentLayout: LinearLayout = itemView.findViewById(R.id.content)!!

    private val shareButton: LinearLayout = itemView.findViewById(R.id.btn_share)!!
    private val deleteButton: LinearLayout = itemView.findViewById(R.id.btn_delete)!!
    private val sureDeleteButton: LinearLayout = itemView.findViewById(R.id.btn_sure_delete)!!
    /**
     * While this is null, the share and confirm-delete buttons ignore taps.
     */
    private var swipeListener: NoteSwipeListener? = null
    private var activity: AppCompatActivity? = null
    /**
     * Click handlers read this at click time, so after recycling they act on the note most
     * recently set by bind or setNote.
     */
    private var note: NoteEntity? = null

    init {
        contentLayout.setOnClickListener {
            note?.also { note ->
                val intent = Intent(itemView.context, EditNoteActivity::class.java)
                intent.putExtra("arg_note_bean", note as Serializable)
                itemView.context.startActivity(intent)
            }
        }
        shareButton.setOnClickListener {
            if (swipeListener != null) {
                (itemView as SwipeMenuLayout).closeMenu()
                note?.also { note ->
                    swipeListener?.onShareClick(adapterPosition, note)
                }
            }
        }
        // Notifies the listener with the adapter position first, then closes the menu, then asks
        // the repository to delete the note.
        sureDeleteButton.setOnClickListener {
            if (swipeListener != null) {
                swipeListener?.onDeleteClick(adapterPosition)
                (itemView as SwipeMenuLayout).closeMenu()
                note?.also {note ->
                    deleteNote(note)
                }
            }
        }
        // The first delete tap only swaps the buttons; nothing is deleted until the confirm button
        // is tapped.
        deleteButton.setOnClickListener {
            deleteButton.visibility = View.GONE
            shareButton.visibility = View.GONE
            sureDeleteButton.visibility = View.VISIBLE
        }
    }

    /**
     * Colours every case-insensitive, non-overlapping match in the theme colour. For example,
     * "abcABC" with "bc" gets spans 1..3 and 4..6. Because the search resumes after each match,
     * "aaa" with "aa" gets only 0..2.
     */
    private fun highlightMatches(text: String, keyword: String?): SpannableString {
        val spannableString = SpannableString(text)
        when {
            keyword == null -> return spannableString
            keyword.isEmpty() -> return spannableString
            else -> {
                var position = 0
                while (position >= 0) {
                    position = text.indexOf(keyword, position, true)
                    if (position < 0)
                        break
                    spannableString.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.theme)), position, position
                            + keyword.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    position += keyword.length
                }
                return spannableString
            }
        }
    }

    @SuppressLint("SetTextI18n")
    fun bind(activity: AppCompatActivity?, noteEntity: NoteEntity?, keyword: String?) {
        // With a null note or activity, the row keeps whatever it showed before.
        if (noteEntity == null || activity == null)
            return
        note = noteEntity
        this.activity = activity
        noteRepository = NoteRepository(RoomAiWriterDatabase.getInstance(activity.application), NoteRemoteSource.getInstance())

        // In debug builds the note id is appended, so the keyword can also highlight part of the
        // id.
        val noteName = if(AIWriteApplication.isDebug()) (noteEntity.noteName + " -> " + noteEntity.noteId) else noteEntity.noteName

        val titleStr = highlightMatches(noteName ?: "", keyword)
        // A recycled row may still show the confirm-delete state, so the normal buttons are
        // restored here.
        shareButton.visibility = View.VISIBLE
        deleteButton.visibility = View.VISIBLE
        sureDeleteButton.visibility = View.GONE
        (itemView as SwipeMenuLayout).setOnChangeListener {
            deleteButton.visibility = View.VISIBLE
            shareButton.visibility = View.VISIBLE
            sureDeleteButton.visibility = View.GONE
        }

        titleView.text = titleStr
        // A modifyTime of 0 is treated as never modified, so the creation time is shown instead.
        timeView.text = TimeUtils.formatSmartTime(if (noteEntity.modifyTime == 0L) noteEntity.createTime else noteEntity.modifyTime)
        val labels = noteEntity.label
        if (labels != null) {
            // Shows at most the first three labels; for example, five labels show only the first
            // three.
            val subLabels = if (labels.size > 3) {
                labels.subList(0, 3)
            } else {
                labels
            }
            labelsView.setLabels(false, subLabels, LabelTextFormatter)
        } else {
            // a recycled row drops the labels of the note it showed before
            labelsView.setLabels(false, emptyList<LabelEntity>(), LabelTextFormatter)
        }


        var previewImage: FileBean? = noteEntity.imageFiles?.preview
        val thumbnailUrl = previewImage?.fileUrl
        val strokePath: String? = noteEntity.dotFiles?.fileUrl
        val validStrokePath = strokePath != null && strokePath.isNotEmpty()
        val validThumbnailUrl = thumbnailUrl != null && thumbnailUrl.isNotEmpty()
        // Used as the Glide signature, so a changed preview modifyTime loads a fresh image instead
        // of the cached one; a missing preview gives 0.
        val timeStamp: Long = previewImage?.modifyTime ?: 0


        // A thumbnail is shown only when both the stroke file URL and the preview URL are
        // non-empty.
        if (validStrokePath && validThumbnailUrl) {
            thumbnailView.visibility = View.VISIBLE
            AppLog.logInfo("preview", thumbnailUrl.toString())
            val tempThumbnailPath = PenCacheManager.getInstance().getThumbnailPath(noteEntity.noteId)
            val penThumbnail = File(tempThumbnailPath);
            // Prefer the locally cached thumbnail when it exists
            val thumbnailUrlRequest: String? = if(penThumbnail.exists()) tempThumbnailPath else thumbnailUrl
            glide.load(thumbnailUrlRequest)
                    .transform(topCrop)
                    .signature(com.bumptech.glide.signature.ObjectKey(timeStamp))
                    .placeholder(R.mipmap.ic_default_thumbnail)
                    .into(thumbnailView)

        } else {
            // INVISIBLE keeps the thumbnail's space so the row layout does not shift.
            thumbnailView.visibility = View.INVISIBLE
        }

        noteEntity.recordFiles!!.also { recordFiles ->
            if (recordFiles.isNotEmpty()) {
                // The voice icon appears when the note has at least one recording.
                voiceIcon.visibility = View.VISIBLE
            } else {
                voiceIcon.visibility = View.GONE
            }
        }

    }

    fun setSwipeListener(mOnSwipeListener: NoteSwipeListener) {
        swipeListener = mOnSwipeListener
    }

    /**
     * Replaces the note used by the click handlers without updating any view.
     */
    fun setNote(noteEntity: NoteEntity?) {
        note = noteEntity
    }

    /**
     * Property initialisers run in declaration order, so these are set after the init block; only
     * bind and deleteNote read them.
     */
    private val topCrop = TopCropTransformation()
    private var noteRepository: NoteRepository? = null

    /**
     * Shows each label's content as its text.
     */
    object LabelTextFormatter : LabelsView.LabelTextProvider<LabelEntity> {
        override fun getLabelText(view: TextView, i: Int, entity: LabelEntity): String {
            return entity.content
        }
    }

    /**
     * Does nothing until bind has created the repository.
     */
    private fun deleteNote(noteEntity: NoteEntity) {
        noteRepository?.dispatchAction(2, noteEntity)
    }

    interface NoteSwipeListener {
        fun onDeleteClick(position: Int)
        fun onShareClick(position: Int, note: NoteEntity)
    }

    companion object Factory {
        fun create(parent: ViewGroup, glide: GlideRequests): NoteViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.note_list_item, parent, false)
            // The parent's context is kept and later used to resolve the highlight colour.
            return NoteViewHolder(view, glide, parent.context)
        }
    }
}
