/*
 * Scans for pens and shows them in a list, after making sure the location permission is held and
 * the GPS provider is on. Every scan uses the same callback, which switches among three views: the
 * scan animation, the no-pen layout and the pen list. The lifecycle sets the order: onAttach
 * starts the scan or the permission flow, checks GPS and creates the adapter; onViewCreated binds
 * that adapter to the list; onDetach stops the scan and clears the adapter's listener. The host
 * activity must implement PenSelectListener, or attaching throws.
 */
package com.zenvavia.aiwriter.pen.scan

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zenvavia.aiwriter.R
import com.zenvavia.aiwriter.pen.adapter.PenListAdapter
import com.zenvavia.aiwriter.room.PenDaoUtils
import com.zenvavia.aiwriter.widget.CommDialog
import com.zenvavia.lib.pen.PenLogger
import com.zenvavia.lib.pen.model.PenInfo
import com.zenvavia.lib.pen.PenScanner
import com.zenvavia.lib.pen.PenScanner.ScanCallback
import com.yanzhenjie.permission.Action
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.Permission
import com.yanzhenjie.permission.RequestExecutor
import com.yanzhenjie.permission.Setting
import kotlinx.android.synthetic.main.fragment_pen_list.*

/**
 * A fragment representing a list of Items.
 *
 */
class ScanPenFragment : Fragment() {

    // Created in onAttach and bound to the RecyclerView in onViewCreated. Because it is lateinit,
    // any use before onAttach throws.
    private lateinit var adapter: PenListAdapter

    // The one callback passed by every startScan call in this class (rescan, onGranted and
    // onAttach), so all scans update the views in the same way.
    private val scanCallback: ScanCallback = object : ScanCallback {
        override fun onScanTimeout() {
            // The empty-state layout appears only when the adapter holds no pens. If at least one
            // pen was found, the list stays visible after the timeout.
            if (!adapter.isNotEmpty()) {
                scan_animation_view.visibility = View.GONE
                no_pen_found_layout.visibility = View.VISIBLE
                pen_list.visibility = View.GONE
            }
        }

        override fun onPenFound(pen: PenInfo) {
            Log.i(TAG, pen.macAddress)
            // A detached fragment only logs the pen. It is neither named nor added, and the
            // views stay as they are.
            if(isDetached){
                return
            }
            // Any pen found while attached hides both the animation and the empty-state layout.
            scan_animation_view.visibility = View.GONE
            no_pen_found_layout.visibility = View.GONE
            pen_list.visibility = View.VISIBLE

            // The pen's name is replaced with the result of a lookup keyed by its scanned name and
            // MAC address. With no activity, the scanned name is kept.
            activity?.let { pen.name = PenDaoUtils.getPenName(it, pen.name, pen.macAddress) }
            adapter.upsertPen(pen)
        }
    }

    // Used only by the rescan button. Unlike the permission paths, it also resets the views to the
    // animation state.
    private fun startScan() {
        PenScanner.getInstance().startScan(scanCallback, 60)
        scan_animation_view.visibility = View.VISIBLE
        no_pen_found_layout.visibility = View.GONE
        pen_list.visibility = View.GONE
    }

    // Does nothing when the GPS provider is enabled. Otherwise a dialog either finishes the host
    // activity (Cancel) or opens the system location settings (Open).
    private fun checkLocationService() {
        val locationManager = activity!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // 判断GPS是否正常启动
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            val builder = CommDialog.Builder()
            builder.setMessage(getString(R.string.open_location_service))
            builder.setLeftButton(getString(R.string.cancel), DialogInterface.OnClickListener { di, _ ->
                di.dismiss()
                activity?.finish()
            })
            builder.setRightButton(getString(R.string.open), DialogInterface.OnClickListener { di, i ->
                di.dismiss()
                // 返回开启GPS导航设置界面
                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                startActivityForResult(intent, 887)
                di.dismiss()
            })
            val dialog = builder.build()
            dialog.show(activity!!.supportFragmentManager)
        }
    }

    // A rationale dialog either resumes the request through GrantDialogListener or finishes the
    // activity. On denial, a permanent denial leads to the app-settings dialog, and any other
    // denial makes this method call itself to ask again. Only onGranted starts the scan.
    private fun requestScanPermission() {
        AndPermission.with(this)
                .runtime()
                .permission(Permission.Group.LOCATION)
                .rationale { context: Context?, data: List<String>, executor: RequestExecutor ->
                    PenLogger.error("rationale")
                    val builder = CommDialog.Builder()
                    builder.setMessage(getString(R.string.need_position_authority))
                    builder.setLeftButton(getString(R.string.need_authority_refuse), DialogInterface.OnClickListener { di, i ->
                        di.dismiss()
                        activity?.finish()
                    })
                    builder.setRightButton(getString(R.string.need_authority_ok), GrantDialogListener(executor))
                    val dialog = builder.build()
                    dialog.show(activity!!.supportFragmentManager)
                }
                .onDenied { permissions: List<String> ->
                    PenLogger.error("onDenied")
                    // True when the user has blocked further prompts, so asking again cannot show
                    // the system dialog.
                    val hasAlwaysDenied = AndPermission.hasAlwaysDeniedPermission(context, permissions)
                    if (hasAlwaysDenied) {

                        val builder = CommDialog.Builder()
                        builder.setMessage(getString(R.string.need_position_authority_real))
                        builder.setLeftButton(getString(R.string.need_authority_refuse), DialogInterface.OnClickListener { di, i ->
                            di.dismiss()
                            activity?.finish()
                        })
                        builder.setRightButton(getString(R.string.need_authority_ok2), DialogInterface.OnClickListener { di, _ ->
                            di.dismiss()
                            AndPermission.with(this).runtime()
                                    .setting()
                                    .onComeback(object : Setting.Action {
                                        override fun onAction() {
                                            // Runs on return from the settings screen. It finishes
                                            // the activity only if location is still missing, and
                                            // it starts no scan itself.
                                            if (!AndPermission.hasPermissions(this@ScanPenFragment, Permission.Group.LOCATION)) {
                                                activity?.finish()
                                            }
                                        }
                                    }).start()
                        })
                        val dialog = builder.build()
                        dialog.show(activity!!.supportFragmentManager)
                    } else {
                        // After an ordinary denial, the whole request, rationale included, runs
                        // again.
                        requestScanPermission()
                    }

                }.onGranted(object : Action<List<String>> {
                    override fun onAction(data: List<String>) {
                        // Starts scanning but leaves the view visibility unchanged, unlike
                        // startScan().
                        PenScanner.getInstance().startScan(scanCallback, 60)
                    }

                }).start()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_pen_list, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The scan or permission request starts before the GPS check and before the adapter
        // exists. The listener check below throws only after this has begun.
        if (AndPermission.hasPermissions(this, Permission.Group.LOCATION)) {
            PenScanner.getInstance().startScan(scanCallback, 60)
        } else {
            requestScanPermission()
        }
        checkLocationService()


        adapter = PenListAdapter(context)
        // Example: a host that does not implement PenSelectListener reaches the RuntimeException,
        // and the adapter gets no listener.
        if (context is PenSelectListener) {
            adapter.setListener(context)
        } else {
            throw RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Binds the adapter made in onAttach. The divider drawable must resolve, or the !! throws.
        val penList = view.findViewById<RecyclerView>(R.id.pen_list)!!
        with(penList) {
            layoutManager = LinearLayoutManager(this@ScanPenFragment.context)
            adapter = this@ScanPenFragment.adapter
            val divider = DividerItemDecoration(activity, DividerItemDecoration.VERTICAL)
            val drawable = ContextCompat.getDrawable(activity!!, R.drawable.connect_pen_list_divider_shape)
            divider.setDrawable(drawable!!)
            addItemDecoration(divider)
        }

        view.findViewById<TextView>(R.id.btn_rescan)!!.setOnClickListener { startScan() }
    }


    override fun onDetach() {
        // The scan stops before the fragment detaches, and then the listener handed over in
        // onAttach is removed from the adapter.
        PenScanner.getInstance().stopScan()
        super.onDetach()
        adapter.setListener(null)
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }


    // The host activity implements this. onAttach passes it to the adapter as its listener.
    interface PenSelectListener {
        fun onPenSelected(pen: PenInfo)
    }

    companion object {
        val TAG = ScanPenFragment::class.java.simpleName

        /**
         * Takes no arguments and sets none.
         */
        fun newInstance(): ScanPenFragment {
            return ScanPenFragment()
        }
    }

}
