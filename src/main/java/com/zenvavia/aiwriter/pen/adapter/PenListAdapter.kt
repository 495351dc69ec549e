/*
 * Shows scanned pens as a RecyclerView list, keyed by MAC address, and passes row taps to a
 * PenSelectListener. Callers feed pens in through upsertPen. A known address only updates the name
 * of the stored entry. A new pen first takes the name saved for its address in the Room pen table,
 * if any, and is then appended. Each change redraws the whole list with notifyDataSetChanged.
 */
package com.zenvavia.aiwriter.pen.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zenvavia.aiwriter.R
import com.zenvavia.aiwriter.pen.scan.ScanPenFragment
import com.zenvavia.aiwriter.room.RoomAiWriterDatabase
import com.zenvavia.aiwriter.room.dao.PenDao
import com.zenvavia.lib.pen.model.PenInfo

class PenListAdapter(
        private val context: Context
) : RecyclerView.Adapter<PenListAdapter.PenViewHolder>(){
    private var listener: ScanPenFragment.PenSelectListener? = null
    private val pens = mutableListOf<PenInfo>()
    /**
     * Fetched once at construction and queried only when upsertPen meets an address not yet in the
     * list.
     */
    private val penDao: PenDao = RoomAiWriterDatabase.getInstance(context).penDao()

    fun setListener(l: ScanPenFragment.PenSelectListener?) {
        listener = l
    }

    private fun containsPen(info: PenInfo): Boolean {
        return findPenByMac(info) != null
    }

    /**
     * Scans the list linearly and returns the first entry whose MAC address equals the given
     * pen's, or null when nothing matches.
     */
    private fun findPenByMac(pen: PenInfo?): PenInfo? {
        for (p in pens) {
            if (p.macAddress == pen?.macAddress) {
                return p
            }
        }
        return null
    }

    override fun getItemCount(): Int {
        return pens.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PenViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_pen, parent, false)
        return PenViewHolder(view)
    }

    override fun onBindViewHolder(holder: PenViewHolder, position: Int) {
        holder.setPen(pens[position])
        holder.getNameView().text = pens[position].name
        holder.getAddressView().text =
            context.resources.getString(R.string.label_connect_pen_address, pens[position].macAddress)
        // The listener field is read at click time, so a later setListener call also applies to
        // rows that are already bound.
        holder.itemView.setOnClickListener {
            listener?.onPenSelected(pens[position])
        }
    }

    /**
     * Returns true only when a pen is appended. Null input, or an address already listed, returns
     * false even though the name was refreshed. For example, upserting the same address twice
     * gives true, then false.
     */
    fun upsertPen(pen: PenInfo?): Boolean {
        if (pen == null) {
            return false
        }
        if (containsPen(pen)) {
            val penInfo = findPenByMac(pen)
            penInfo?.name = pen.name
            notifyDataSetChanged()
        } else {
            // A saved name replaces the scanned name on the incoming object itself before it is
            // stored.
            val designatedPenInfo = penDao.getPenByMacAddress(pen.macAddress)
            designatedPenInfo?.let {
                pen.name = it.name
            }

            pens.add(pen)
            notifyDataSetChanged()
            return true
        }
        return false
    }

    fun isNotEmpty(): Boolean {
        return itemCount != 0
    }

    inner class PenViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        private var pen: PenInfo? = null
        private val nameView: TextView
        private val addressView: TextView
        private val connectView: TextView

        init {
            nameView = mView.findViewById<View>(R.id.tv_name) as TextView
            addressView = mView.findViewById<View>(R.id.tv_address) as TextView
            connectView = mView.findViewById<View>(R.id.btn_connect) as TextView
        }

        fun setPen(pen: PenInfo?) {
            this.pen = pen
        }

        fun getNameView(): TextView {
            return nameView
        }

        fun getAddressView(): TextView {
            return addressView
        }

        /**
         * Adds the row's displayed address text to the default description.
         */
        override fun toString(): String {
            return super.toString() + " '" + addressView.text + "'"
        }
    }
}
