/*
 * Shows a four-option feedback menu: onActivityCreated applies the locale, gives each option its
 * icon from the shared Icons array and sends all four clicks to onClick. The first option opens
 * this app's store page. The other three pass their title, icon view and icon tag to the host,
 * which onAttach requires to implement OnFeedbackOptionListener. A flag that outlives the view
 * makes the layout fade in each time this instance creates a view after the first.
 */
package com.evnelia.maker.Fragments

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.ViewCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.evnelia.maker.Listeners.OnFeedbackOptionListener
import com.evnelia.maker.R
import com.evnelia.maker.Utils.LocaleHelper

class Fragment_feedback_home : Fragment(), View.OnClickListener {
    /**
     * Set on the first onViewCreated and never cleared, so only later views of this same instance
     * get the fade-in.
     */
    internal var viewCreatedBefore = false

    /**
     * Assigned in onAttach; onClick dereferences it with !!, so clicks rely on the host being
     * attached.
     */
    internal var mCallback: OnFeedbackOptionListener? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_feedback_home, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        LocaleHelper.onCreate(activity)
        view!!.findViewById<ImageView>(R.id.feedback_option1_icon)
                .setImageResource(Icons[0])
        view!!.findViewById<ImageView>(R.id.feedback_option2_icon)
                .setImageResource(Icons[1])
        view!!.findViewById<ImageView>(R.id.feedback_option3_icon)
                .setImageResource(Icons[2])
        view!!.findViewById<ImageView>(R.id.feedback_option4_icon)
                .setImageResource(Icons[3])
        view!!.findViewById<LinearLayout>(R.id.feedback_option1)
                .setOnClickListener(this)
        view!!.findViewById<LinearLayout>(R.id.feedback_option2)
                .setOnClickListener(this)
        view!!.findViewById<LinearLayout>(R.id.feedback_option3)
                .setOnClickListener(this)
        view!!.findViewById<LinearLayout>(R.id.feedback_option4)
                .setOnClickListener(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Fades Container_view from alpha 0 to 1 over 1000 ms.
        if (viewCreatedBefore) {
            val fadeIn = AlphaAnimation(0f, 1f)
            fadeIn.duration = 1000
            val animation = AnimationSet(true)
            animation.addAnimation(fadeIn)
            val relativeLayout = view.findViewById<RelativeLayout>(R.id.Container_view)
            relativeLayout.animation = animation
        } else {
            viewCreatedBefore = true
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        try {
            // A host that does not implement the listener fails the cast, and the rethrown
            // exception names that host.
            mCallback = context as OnFeedbackOptionListener?
        } catch (e: ClassCastException) {
            throw ClassCastException(context.toString()
                    + " must implement OnFeedbackOptionListener")
        }
    }

    // The first option opens the store page; the others are passed to the listener.
    override fun onClick(view: View) {
        if (view.id == R.id.feedback_option1) {
            launchMarket(activity!!)
        } else {
            // Expects each option layout to hold the icon as child 0 and its title TextView as
            // child 1.
            val linear: LinearLayout = view as LinearLayout
            val image: View = linear.getChildAt(0)
            val title: TextView = linear.getChildAt(1) as TextView
            // The icon's transition name equals the title text, the same string handed to the
            // listener.
            ViewCompat.setTransitionName(image, title.text.toString())
            mCallback!!.OnOptionSelected(title.text.toString(), image
                    , image.tag.toString())
        }
    }

    fun launchMarket(activity: Activity) {
        // Builds a market URI from this app's own package name.
        val uri = Uri.parse("market://details?id=" + activity.applicationContext.packageName)
        val myAppLinkToMarket = Intent(Intent.ACTION_VIEW, uri)
        try {
            activity.startActivity(myAppLinkToMarket)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, " unable to find market app", Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        /**
         * Index 0 to 3 maps to options 1 to 4 in onActivityCreated.
         */
        var Icons: IntArray = intArrayOf(R.drawable.feedback_ic1, R.drawable.feedback_ic2, R.drawable.feedback_ic3,
                R.drawable.feedback_ic4)
    }
}
