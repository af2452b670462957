/*
 * Shows camera instructions as a numbered list beside two ViewFlippers that cycle through copies
 * of that list and matching FrontCheckView illustrations, one pair per instruction. onCreate
 * captures the host activity and UISchema, and onCreateView uses them to style the inflated
 * layout. onCreateView then calls populateInstructions, which fills both flippers in step so child
 * n of each shows the same state, and configureAnimations, which gives both flippers shared fades
 * and one interval. Flipping runs only between onResume and onPause.
 */
package com.alvetec.rdcframework.activities

import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.ViewFlipper
import androidx.annotation.ColorInt
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import com.alvetec.rdcframework.R
import com.alvetec.rdcframework.model.CameraInstructionStates
import com.alvetec.rdcframework.views.FrontCheckView
import com.alvetec.rdcframework.views.OrderedListSpan
import com.alvetec.rdcframework.views.UISchema
import com.alvetec.rdcframework.views.VIPViewUtils

class CameraInstructionFrontFragment : Fragment() {
    private var textFlipper: ViewFlipper? = null
    private var checkFlipper: ViewFlipper? = null
    /**
     * Set in onCreate, where the cast needs the host activity to be an AppCompatActivity;
     * onCreateView relies on it already being set.
     */
    private lateinit var mContext: AppCompatActivity
    private lateinit var mSchema: UISchema

    /**
     * Normal and emphasis colours handed to every OrderedListSpan; onCreateView sets both before
     * populateInstructions builds any list.
     */
    @ColorInt
    private var textColor = 0

    @ColorInt
    private var highlightColor = 0

    override fun onCreate(savedInstanceState: Bundle?): Unit {
        super.onCreate(savedInstanceState)
        mContext = activity as AppCompatActivity
        mSchema = UISchema.instance
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(
            R.layout.k, container, false
        ) as ConstraintLayout
        textColor = mSchema.getTextPrimaryColor(mContext)
        highlightColor = Color.RED
        textFlipper = rootView.findViewById<View>(R.id.W) as ViewFlipper?
        val cameraInstructionsText = rootView.findViewById<View>(R.id.K) as AppCompatTextView?
        if (cameraInstructionsText != null) {
            VIPViewUtils.setTextViewTypeface(cameraInstructionsText, mSchema.titleTypeface)
        }
        val cameraInstructions = rootView.findViewById<View>(R.id.V) as AppCompatTextView
        // textSize is in pixels, so dividing by density gives dp. For example, 42 px at density
        // 2.625 is 16.0, and a value of 15.2 would round up to 16, which becomes the autosize
        // maximum.
        val origInstructionFontSize =
            (cameraInstructions.textSize / resources.displayMetrics.density)
        val instructionFontSizeRoundedUpToNextEven =
            kotlin.math.ceil(origInstructionFontSize.toDouble()).toInt()
        VIPViewUtils.setTextViewTypeface(cameraInstructions, mSchema.titleTypeface)
        // The text may shrink from that maximum down to 8 sp in 1 sp steps.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            cameraInstructions,
            8,
            instructionFontSizeRoundedUpToNextEven,
            1,
            TypedValue.COMPLEX_UNIT_SP
        )
        // Both flippers are optional, and each use checks for null; without them
        // populateInstructions still builds views that are never attached.
        checkFlipper = rootView.findViewById<View>(R.id.x) as ViewFlipper?
        if (checkFlipper != null) {
            checkFlipper!!.setBackgroundColor(ContextCompat.getColor(mContext, R.color.e))
        }
        // Must follow the flipper lookups, because it adds children to both flippers;
        // configureAnimations also needs them assigned.
        populateInstructions(rootView)
        configureAnimations(ANIMATION_DURATION, ANIMATION_DURATION)
        val cameraInstructionIcon = rootView.findViewById<View>(R.id.U) as ImageView
        cameraInstructionIcon.setImageDrawable(
            VIPViewUtils
                .getTintedDrawable(
                    mContext,
                    com.alvetec.rdcframework.R.drawable.t,
                    mSchema.getTextPrimaryColor(mContext)
                )
        )
        return rootView
    }

    /**
     * Flipping stops here and restarts in onResume, which is the only place it is started.
     */
    override fun onPause() {
        if (textFlipper != null) {
            textFlipper!!.stopFlipping()
        }
        if (checkFlipper != null) {
            checkFlipper!!.stopFlipping()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (textFlipper != null) {
            textFlipper!!.startFlipping()
        }
        if (checkFlipper != null) {
            checkFlipper!!.startFlipping()
        }
    }

    /**
     * Builds one spanned string holding every instruction, each parsed as legacy-mode HTML. Each
     * item is wrapped in an OrderedListSpan with a 22 dp indent, its 0-based index and a flag that
     * is true only when its state matches animationStateToEmphasize. For three items and a target
     * of fromId(2), only index 1 is emphasized. Items are separated by two newlines and the last
     * item gets none.
     */
    fun buildNumberedList(
        list: Array<String>,
        animationStateToEmphasize: CameraInstructionStates
    ): SpannableStringBuilder {
        val strBuilder = SpannableStringBuilder()
        val density = mSchema.getDisplayDensity(mContext)
        for (i in list.indices) {
            // States are numbered from 1, list items from 0
            val state = CameraInstructionStates.fromId(i + 1)
            val emphasize = state == animationStateToEmphasize
            val prevLength = strBuilder.length
            strBuilder.append(HtmlCompat.fromHtml(list[i], HtmlCompat.FROM_HTML_MODE_LEGACY))
            if (i < list.size - 1) {
                strBuilder.append("\n")
            }
            // The span runs from where this item began to the current end, so it includes the
            // first separating newline but not the second, which is appended afterwards.
            strBuilder.setSpan(
                OrderedListSpan(
                    (22 * density).toInt(),
                    i,
                    ".",
                    emphasize,
                    textColor,
                    highlightColor
                ),
                prevLength,
                strBuilder.length,
                0
            )
            if (i < list.size - 1) {
                strBuilder.append("\n")
            }
        }
        return strBuilder
    }

    /**
     * Shows the full list with INSTRUCTION_STATE_NORMAL in the static view and puts the static
     * check view in that state. It then adds, for each state id 1..n, one text view to textFlipper
     * and one FrontCheckView with the same state to checkFlipper. With n instructions this gives n
     * pairs, and pair i emphasizes item i-1.
     */
    fun populateInstructions(layout: ConstraintLayout) {
        val instructions =
            resources.getStringArray(R.array.b)
        val instructionsTextView =
            layout.findViewById<View>(R.id.V) as AppCompatTextView
        VIPViewUtils
            .setTextViewTypeface(instructionsTextView, mSchema.titleTypeface)
        val animationState = CameraInstructionStates.INSTRUCTION_STATE_NORMAL
        val numberedInstructions =
            buildNumberedList(instructions, animationState)
        instructionsTextView.text = numberedInstructions
        // This layout params object is assigned to every generated text view, so all of them share
        // one instance, as the check views share checkLayoutParams.
        val textLayoutParams = instructionsTextView.layoutParams
        val origInstructionFontSize =
            (instructionsTextView.textSize / resources.displayMetrics.density)
        val instructionFontSizeRoundedUpToNextEven =
            kotlin.math.ceil(origInstructionFontSize.toDouble()).toInt()
        // A ColorStateList from the template view; this local shadows the textColor field and is
        // what each copy is coloured with.
        val textColor = instructionsTextView.textColors
        val frontCheckView = layout.findViewById<View>(R.id.w) as FrontCheckView
        frontCheckView.animationState = animationState
        val checkLayoutParams = frontCheckView.layoutParams
        for (i in 1..instructions.size) {
            val state = CameraInstructionStates.fromId(i)
            val textView =
                AppCompatTextView(
                    mContext
                )
            VIPViewUtils.setTextViewTypeface(textView, mSchema.titleTypeface)
            val numberedInstructionsForTextView = buildNumberedList(instructions, state)
            textView.text = numberedInstructionsForTextView
            // Each copy starts at the rounded-up size, and autosizing may then shrink it to 1 sp,
            // a lower floor than the template's 8 sp.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, instructionFontSizeRoundedUpToNextEven.toFloat())
            textView.layoutParams = textLayoutParams
            textView.gravity = Gravity.START or Gravity.CENTER_VERTICAL
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                textView,
                1,
                instructionFontSizeRoundedUpToNextEven,
                1,
                TypedValue.COMPLEX_UNIT_SP
            )
            textView.setTextColor(textColor)
            textFlipper?.addView(textView)
            val checkView =
                FrontCheckView(
                    mContext,
                    false
                )
            checkView.animationState = state
            checkView.layoutParams = checkLayoutParams
            checkFlipper?.addView(checkView)
        }
    }

    /**
     * Loads the platform fade-in and fade-out animations with the given durations in milliseconds.
     * The same two Animation objects go to both flippers, and each child is shown for
     * DEFAULT_ANIMATION_INTERVAL ms before the next.
     */
    fun configureAnimations(
        inDuration: Int,
        outDuration: Int
    ) {
        val `in`: Animation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in)
        `in`.duration = inDuration.toLong()
        val out: Animation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out)
        out.duration = outDuration.toLong()
        if (textFlipper != null) {
            textFlipper!!.inAnimation = `in`
            textFlipper!!.outAnimation = out
            textFlipper!!.flipInterval = DEFAULT_ANIMATION_INTERVAL
        }
        if (checkFlipper != null) {
            checkFlipper!!.inAnimation = `in`
            checkFlipper!!.outAnimation = out
            checkFlipper!!.flipInterval = DEFAULT_ANIMATION_INTERVAL
        }
    }

    companion object {
        /**
         * Fade duration and the time each flipper child is shown, both in milliseconds.
         */
        private const val ANIMATION_DURATION = 500
        private const val DEFAULT_ANIMATION_INTERVAL = 3000
    }
}
