/*
 * Shows a paged list of notes in a RecyclerView, with an optional status row after the last note.
 * PagedListAdapter supplies the notes, and getItemCount adds one row whenever a network state is
 * set that is not success. Layout ids serve as view types, so onCreateViewHolder and
 * onBindViewHolder pick the holder by layout. Delete and share taps from a note row are passed on
 * to OnItemActionListener. A bind that carries a payload only refreshes the note through setNote
 * instead of rebinding fully.
 */
package com.zenvavia.aiwriter.adapter

import android.arch.paging.PagedListAdapter
import android.support.v7.app.AppCompatActivity
import android.support.v7.util.DiffUtil
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.zenvavia.aiwriter.GlideRequests
import com.zenvavia.aiwriter.R
import com.zenvavia.aiwriter.repository.NetworkState
import com.zenvavia.aiwriter.room.bean.NoteEntity
import com.zenvavia.aiwriter.widget.swipemenu.SwipeMenuLayout

class NoteListAdapter(private val activity: AppCompatActivity,
                      private val glide: GlideRequests,
                      private val retryCallback: () -> Unit)
    : PagedListAdapter<NoteEntity, RecyclerView.ViewHolder>(DIFF_CALLBACK) {
    private var swipeDisabled = false

    /**
     * Given to each note holder when it is bound; changing it takes effect only for rows bound
     * afterwards.
     */
    private var keyword: String? = null //搜索关键字

    private var listener: OnItemActionListener? = null

    private var networkState: NetworkState? = null

    private var loadMoreEnabled = false//是否开启自动加载更多

    interface OnItemActionListener {
        fun onItemDeleted(position: Int)

        fun onItemShare(position: Int, noteEntity: NoteEntity)
    }

    fun setOnItemActionListener(listener: OnItemActionListener) {
        this.listener = listener
    }

    /**
     * The status row sits at index super.getItemCount(), right after the notes. For example, with
     * 20 notes, going from success to loading inserts row 20; going from loading to error keeps
     * the row and only changes row 20.
     */
    fun setNetworkState(newNetworkState: NetworkState?) {
        val previousState = this.networkState
        val hadExtraRow = shouldShowNetworkState()
        this.networkState = newNetworkState
        val hasExtraRow = shouldShowNetworkState()
        if (hadExtraRow != hasExtraRow) {
            if (hadExtraRow) {
                //已显示，则移除
                notifyItemRemoved(super.getItemCount())
            } else {
                notifyItemInserted(super.getItemCount())
            }
        } else if (hasExtraRow && previousState != newNetworkState) {
            notifyItemChanged(itemCount - 1)
        }
    }

    /**
     * A null state or success means no status row.
     */
    private fun shouldShowNetworkState(): Boolean {
        return networkState != null && (networkState != NetworkState.success())
    }

    fun setKeyword(keyword: String?) {
        this.keyword = keyword
    }

    fun setSwipeDisabled(swipeDisabled: Boolean) {
        this.swipeDisabled = swipeDisabled
    }

    companion object {
        /**
         * Both identity and content are judged only by modifyTime, so two notes with the same
         * modifyTime count as the same item.
         */
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<NoteEntity>() {
            override fun areItemsTheSame(oldData: NoteEntity, newData: NoteEntity): Boolean {
                return oldData.modifyTime == newData.modifyTime
            }

            override fun areContentsTheSame(oldData: NoteEntity, newData: NoteEntity): Boolean {
                return oldData.modifyTime == newData.modifyTime
            }

            override fun getChangePayload(oldItem: NoteEntity, newItem: NoteEntity): Any? {
                return PAYLOAD
            }
        }
        /**
         * A shared marker object; any non-empty payload list sends onBindViewHolder down the
         * setNote path.
         */
        private val PAYLOAD = Any()
    }

    /**
     * Only the last row can be the status row, and only while it is shown.
     */
    override fun getItemViewType(position: Int): Int {
        // Reached at the end.
        return if (shouldShowNetworkState() && position == itemCount - 1) {
            R.layout.network_state_item
        } else {
            R.layout.note_list_item
        }
    }

    //得到ViewHolder
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            R.layout.note_list_item -> {
                var noteViewHolder = NoteViewHolder.create(parent, glide)
                val swipeMenuLayout = noteViewHolder.itemView as SwipeMenuLayout
                // It only affects holders created after setSwipeDisabled.
                swipeMenuLayout.setSwipeEnable(!swipeDisabled)
                noteViewHolder
            }
            R.layout.network_state_item -> {
                NetworkStateViewHolder.create(parent, retryCallback)
            }
            else -> throw IllegalArgumentException("unknown view type " + viewType)
        }
    }

    //绑定ViewHolder
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Each full bind sets a new swipe listener, so the holder always reports to the adapter's
        // current listener.
        when (getItemViewType(position)) {
            R.layout.note_list_item -> {
                (holder as NoteViewHolder).bind(activity, getItem(position), keyword)
                holder.setSwipeListener(object : NoteViewHolder.NoteSwipeListener {
                    override fun onDeleteClick(position: Int) {
                        listener?.onItemDeleted(position)
                    }

                    override fun onShareClick(position: Int, noteEntity: NoteEntity) {
                        listener?.onItemShare(position, noteEntity)
                    }
                })
            }
            R.layout.network_state_item -> {
                (holder as NetworkStateViewHolder).bind(networkState)
            }
        }
    }

    override fun getItemCount(): Int {
        // For example, 20 notes plus an error state give 21 rows.
        return super.getItemCount() + if (shouldShowNetworkState()) 1 else 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        // Treats the holder as a note holder, so payload binds are expected only for note rows.
        if (payloads.isNotEmpty()) {
            // bind the views again. My view has payloads now.
            var noteEntity = getItem(position)
            var noteViewHolder = holder as NoteViewHolder
            noteViewHolder.setNote(noteEntity)
        } else {
            // do the default bind
            onBindViewHolder(holder, position)
        }
    }

    fun setLoadMoreEnabled(loadMoreEnabled: Boolean) {
        this.loadMoreEnabled = loadMoreEnabled
    }

}
