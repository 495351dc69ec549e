/*
 * Supplies a submenu instead of a custom view. Returning null from onCreateActionView and true
 * from hasSubMenu makes the item open the submenu, which is rebuilt every time it is prepared.
 */
package com.zenvavia.aiwriter.menu

import android.content.Context
import android.support.v4.view.ActionProvider
import android.view.SubMenu
import android.view.View
import com.zenvavia.aiwriter.R

class MenuMoreActionProvider(context: Context) : ActionProvider(context) {
    override fun onCreateActionView(): View? {
        return null
    }

    override fun hasSubMenu(): Boolean {
        return true
    }

    override fun onPrepareSubMenu(subMenu: SubMenu?) {
        super.onPrepareSubMenu(subMenu)
        if (subMenu != null) {
            // Clearing first stops entries from piling up, because preparation repeats each time
            // the submenu opens.
            subMenu.clear()
            // All five entries share group 0. The third argument sets their order from 0 to 4, so
            // they appear as HDR, replay, audio, share, delete.
            subMenu.add(
                0,
                R.id.menu_HDR,
                0,
                R.string.menu_hdr
            ).setIcon(R.mipmap.ic_menu_hdr)
            subMenu.add(
                0,
                R.id.menu_replay,
                1,
                R.string.menu_replay
            ).setIcon(R.mipmap.ic_menu_replay)
            subMenu.add(
                0,
                R.id.menu_audio,
                2,
                R.string.menu_audio
            ).setIcon(R.mipmap.ic_menu_audio)
            subMenu.add(
                0,
                R.id.menu_share,
                3,
                R.string.menu_share
            ).setIcon(R.mipmap.ic_menu_share)
            subMenu.add(
                0,
                R.id.menu_delete,
                4,
                R.string.menu_delete
            ).setIcon(R.mipmap.ic_menu_delete_note)
        }
    }
}
