/*
 * RecyclerView row that shows the load state of a list. It shows a progress bar while running, a
 * retry button after a failure, and an error message whenever one is present. Factory.create
 * inflates network_state_item, and a tap on the retry button invokes the callback given at
 * construction.
 */
package com.zenvavia.aiwriter.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.zenvavia.aiwriter.R
import com.zenvavia.aiwriter.repository.NetworkState
import com.zenvavia.aiwriter.repository.Status

class NetworkStateViewHolder(view: View, private val retryCallback: () -> Unit) : RecyclerView.ViewHolder(view) {
    private val progressBar: ProgressBar = itemView.findViewById(R.id.progress_bar)!!
    private val retryButton: Button = itemView.findViewById(R.id.retry_button)!!
    private val errorMsgView: TextView = itemView.findViewById(R.id.error_msg)!!

    init {
        retryButton.setOnClickListener { retryCallback() }
    }

    /**
     * A null state hides all three views and clears the message text.
     */
    fun bind(networkState: NetworkState?) {
        progressBar.visibility = toVisibility(networkState?.status == Status.RUNNING)
        retryButton.visibility = toVisibility(networkState?.status == Status.FAILED)
        // Message visibility depends only on msg being non-null, so a message can show alongside
        // any status.
        errorMsgView.visibility = toVisibility(networkState?.msg != null)
        errorMsgView.text = networkState?.msg
    }

    companion object Factory {
        fun create(parent: ViewGroup, retryCallback: () -> Unit): NetworkStateViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.network_state_item, parent, false)
            return NetworkStateViewHolder(view, retryCallback)
        }

        /**
         * Uses GONE rather than INVISIBLE, so hidden views take up no space in the row.
         */
        fun toVisibility(visible: Boolean): Int = if (visible) View.VISIBLE else View.GONE
    }

}
