/*
 * Shows a bottom sheet with a fixed list of two actions, each a label and an icon, and reports the
 * tapped row's position to a Listener before closing itself. The listener comes from setListener
 * or is looked up in onAttach, and onDetach clears it. The adapter and view holders reach the
 * listener and dismiss through the enclosing fragment instance. Typical use is newInstance(), then
 * setListener() on the returned fragment, then showing it.
 */
package com.mineTro.vrcameraphone.mainpage

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.mineTro.vrcameraphone.R

class ActionBottomSheetFragment : BottomSheetDialogFragment() {


    /**
     * Stays null until setListener or onAttach fills it, and returns to null in onDetach; while
     * null, row taps are ignored and the sheet stays open.
     */
    private var listener: Listener? = null

    interface Listener {
        fun onActionClicked(position: Int)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_action_list_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This runs after onCreateView, so the RecyclerView from the inflated layout already
        // exists; requireView throws if no view was created.
        requireView().findViewById<RecyclerView>(R.id.list).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.list).adapter = ActionAdapter()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A listener given through setListener before attach is kept. Otherwise the parent
        // fragment is used if it implements Listener, else the context, which must implement it or
        // a ClassCastException is thrown.
        if (listener == null) {
            // Prefer the parent fragment as listener, otherwise the hosting context
            listener = parentFragment as? Listener ?: context as Listener
        }
    }

    override fun onDetach() {
        listener = null
        super.onDetach()
    }

    private inner class ActionAdapter : RecyclerView.Adapter<ViewHolder>() {

        /**
         * Each pair holds a string resource for the label and a drawable for the icon. The list
         * index is the row position passed to onActionClicked, so 0 means share_it and 1 means
         * public_hidden; reordering this list changes what callers receive.
         */
        val data = listOf(
            R.string.share_it to R.drawable.share,
            R.string.public_hidden to R.drawable.icon_public_24px
        )

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context), parent)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.actionItemTextView.text = getString(data[position].first)
            // The icon is set as the view's background, not as its image source, so it fills the
            // view's bounds.
            holder.actionItemImgView.background = ResourcesCompat.getDrawable(resources, data[position].second, null)
        }

        override fun getItemCount(): Int {
            return data.count()
        }

    }

    inner class ViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.fragment_action_list_dialog_item, parent, false)) {

        internal val actionItemTextView: TextView = itemView.findViewById(R.id.actionItemTextView)
        internal val actionItemImgView: ImageView = itemView.findViewById(R.id.actionItemImgView)

        init {
            // Only the label takes clicks, so tapping the icon does nothing; the sheet is
            // dismissed only after a listener has been called.
            actionItemTextView.setOnClickListener {
                listener?.let {
                    it.onActionClicked(adapterPosition)
                    dismiss()
                }
            }
        }

    }

    companion object {

        @JvmStatic
        fun newInstance(): ActionBottomSheetFragment {
            return ActionBottomSheetFragment()
        }
    }

    /**
     * Returns this fragment so the call can be chained onto newInstance().
     */
    fun setListener(listener: Listener): ActionBottomSheetFragment {
        this.listener = listener
        return this
    }
}
