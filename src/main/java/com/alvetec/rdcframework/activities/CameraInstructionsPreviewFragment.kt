/*
 * Shows one camera instruction text beside two ViewFlippers that alternate between copies of that
 * text and matching FrontCheckView illustrations for the states INSTRUCTION_STATE_BW_PREVIEW_1
 * through INSTRUCTION_STATE_BW_PREVIEW_2. Instead of a numbered list, each copy colours one
 * substring chosen by its state. onCreateView styles the layout and calls populateInstructions,
 * which fills both flippers in step. It then calls configureAnimations, which sets shared fades
 * and a listener that briefly scales up the check flipper when the first preview state enters.
 * Flipping runs only between onResume and onPause.
 */
package com.alvetec.rdcframework.activities

import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.ViewFlipper
import androidx.annotation.ColorInt
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import com.alvetec.rdcframework.R
import com.alvetec.rdcframework.model.CameraInstructionStates
import com.alvetec.rdcframework.views.FrontCheckView
import com.alvetec.rdcframework.views.UISchema
import com.alvetec.rdcframework.views.VIPViewUtils

class CameraInstructionsPreviewFragment : Fragment() {
    private var textFlipper: ViewFlipper? = null
    private var checkFlipper: ViewFlipper? = null
    /**
     * The cast needs an AppCompatActivity host; onCreate must run before onCreateView, which reads
     * this and mSchema.
     */
    private lateinit var mContext: AppCompatActivity
    private lateinit var mSchema: UISchema

    @ColorInt
    private var textColor = 0

    /**
     * Colour of the ForegroundColorSpan placed by buildHighlightedText; onCreateView sets it
     * before any text is built.
     */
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
            R.layout.l, container, false
        ) as ConstraintLayout
        textColor = mSchema.getTextPrimaryColor(mContext)
        highlightColor = Color.RED
        textFlipper = rootView.findViewById<View>(R.id.W) as ViewFlipper?
        val instructionsTitle = rootView.findViewById<View>(R.id.K) as AppCompatTextView?
        if (instructionsTitle != null) {
            VIPViewUtils
                .setTextViewTypeface(instructionsTitle, mSchema.titleTypeface)
        }
        val cameraInstructions = rootView.findViewById<View>(R.id.V) as AppCompatTextView
        // Converts the pixel textSize to dp and rounds up. For example, 31.5 px at density 2.0 is
        // 15.75, giving a 16 sp maximum, and the text may then shrink to 8 sp in 1 sp steps.
        val origInstructionFontSize =
            (cameraInstructions.textSize / resources.displayMetrics.density)
        val instructionFontSizeRoundedUpToNextEven =
            kotlin.math.ceil(origInstructionFontSize.toDouble()).toInt()
        VIPViewUtils.setTextViewTypeface(cameraInstructions, mSchema.titleTypeface)
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            cameraInstructions,
            8,
            instructionFontSizeRoundedUpToNextEven,
            1,
            TypedValue.COMPLEX_UNIT_SP
        )
        // Both flippers are optional; every later use checks for null.
        checkFlipper = rootView.findViewById<View>(R.id.x) as ViewFlipper?
        if (checkFlipper != null) {
            checkFlipper!!.setBackgroundColor(Color.WHITE)
        }
        // Needs both flippers already looked up, because it adds children to them and
        // configureAnimations then configures them.
        populateInstructions(rootView)
        configureAnimations(ANIMATION_DURATION, ANIMATION_DURATION)
        val cameraInstructionIcon = rootView.findViewById<View>(R.id.U) as ImageView
        cameraInstructionIcon.setImageDrawable(
            VIPViewUtils
                .getTintedDrawable(
                    mContext,
                    R.drawable.t,
                    mSchema.getTextPrimaryColor(mContext)
                )
        )
        return rootView
    }

    /**
     * Flipping stops on pause and restarts in onResume, the only place it starts.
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
     * Returns the full instructions text with at most one span. For BW_PREVIEW_1 the first
     * occurrence of l0 is coloured, for BW_PREVIEW_2 the first occurrence of m0, and any other or
     * null state leaves the text plain. The chosen substring must occur in instructions, because
     * setSpan needs a start of 0 or more and indexOf returns -1 when it is missing. For example,
     * if l0 is found at index 12 and is 7 characters long, the span covers 12 up to 19.
     */
    fun buildHighlightedText(
        instructions: String,
        animationStateToEmphasize: CameraInstructionStates?
    ): SpannableStringBuilder {
        val highlightTextStartIndex1 =
            instructions.indexOf(getString(R.string.l0))
        val highlightTextEndIndex1 =
            highlightTextStartIndex1 + getString(R.string.l0).length
        val highlightTextStartIndex2 =
            instructions.indexOf(getString(R.string.m0))
        val highlightTextEndIndex2 =
            highlightTextStartIndex2 + getString(R.string.m0).length
        val strBuilder = SpannableStringBuilder(instructions)
        when (animationStateToEmphasize) {
            CameraInstructionStates.INSTRUCTION_STATE_BW_PREVIEW_1 -> strBuilder.setSpan(
                ForegroundColorSpan(highlightColor),
                highlightTextStartIndex1,
                highlightTextEndIndex1,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )

            CameraInstructionStates.INSTRUCTION_STATE_BW_PREVIEW_2 -> strBuilder.setSpan(
                ForegroundColorSpan(highlightColor),
                highlightTextStartIndex2,
                highlightTextEndIndex2,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )

            else -> {}
        }
        return strBuilder
    }

    /**
     * Puts the plain text in the static view and sets the static check view to BW_NORMAL. Then,
     * for each state id from BW_PREVIEW_1 to BW_PREVIEW_2, it adds one highlighted text view to
     * textFlipper and one FrontCheckView with the same state to checkFlipper. This keeps child n
     * of both flippers on the same state.
     */
    fun populateInstructions(layout: ConstraintLayout) {
        val instructions = getString(R.string.k0)
        val instructionsTextView =
            layout.findViewById<View>(R.id.V) as AppCompatTextView
        VIPViewUtils
            .setTextViewTypeface(instructionsTextView, mSchema.titleTypeface)
        instructionsTextView.text = instructions
        // This one object is assigned to every generated text view, as checkLayoutParams is to
        // every generated check view.
        val textLayoutParams = instructionsTextView.layoutParams
        val origInstructionFontSize =
            (instructionsTextView.textSize / resources.displayMetrics.density)
        val instructionFontSizeRoundedUpToNextEven =
            kotlin.math.ceil(origInstructionFontSize.toDouble()).toInt()
        // The template's colour list is applied to each copy, so only the highlighted substring
        // differs in colour.
        val textColor = instructionsTextView.textColors
        val frontCheckView = layout.findViewById<View>(R.id.w) as FrontCheckView
        frontCheckView.animationState = CameraInstructionStates.INSTRUCTION_STATE_BW_NORMAL
        val checkLayoutParams = frontCheckView.layoutParams
        for (i in CameraInstructionStates.INSTRUCTION_STATE_BW_PREVIEW_1.stateId..CameraInstructionStates.INSTRUCTION_STATE_BW_PREVIEW_2.stateId) {
            val state = CameraInstructionStates.fromId(i)
            val textView =
                AppCompatTextView(
                    mContext
                )
            VIPViewUtils.setTextViewTypeface(textView, mSchema.titleTypeface)
            val numberedInstructionsForTextView = buildHighlightedText(instructions, state)
            textView.text = numberedInstructionsForTextView
            // Each copy starts at the rounded-up size and may autosize down to 1 sp.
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
                    true
                )
            checkView.animationState = state
            checkView.layoutParams = checkLayoutParams
            checkFlipper?.addView(checkView)
        }
    }

    /**
     * Loads the platform fade animations with the given millisecond durations. The same two
     * Animation objects go to both flippers, which advance every DEFAULT_ANIMATION_INTERVAL ms.
     * The listener is attached to checkFlipper's in-animation, which is the same object
     * textFlipper uses as its in-animation.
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
            checkFlipper!!.inAnimation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                    // currentView is the child now being shown. The cast requires every child of
                    // checkFlipper to be a FrontCheckView, which is the type populateInstructions
                    // adds.
                    val flipper = checkFlipper
                    val view = flipper?.currentView
                    val frontCheckView = view as FrontCheckView
                    // Slightly pulse the check when the first preview state comes in
                    if (frontCheckView.animationState == CameraInstructionStates.INSTRUCTION_STATE_BW_PREVIEW_1) {
                        // Scales the whole check flipper from 100% to 102.5% about its centre over
                        // 600 ms, easing in and out. No fill-after is set, so it returns to normal
                        // size when the animation ends.
                        val scaleAnimation = ScaleAnimation(
                            1f,
                            1.025f,
                            1f,
                            1.025f,
                            Animation.RELATIVE_TO_SELF,
                            0.5f,
                            Animation.RELATIVE_TO_SELF,
                            0.5f
                        )
                        scaleAnimation.interpolator = AccelerateDecelerateInterpolator()
                        scaleAnimation.duration = 600L
                        val currFlipper = checkFlipper
                        currFlipper?.startAnimation(scaleAnimation)
                    }
                }

                // Only the start of an incoming animation triggers anything, so end and repeat do
                // nothing.
                override fun onAnimationEnd(animation: Animation) {}
                override fun onAnimationRepeat(animation: Animation) {}
            })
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
