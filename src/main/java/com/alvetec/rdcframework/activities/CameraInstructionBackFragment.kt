package com.alvetec.rdcframework.activities

import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.view.animation.RotateAnimation
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.ViewFlipper
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.HtmlCompat
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import com.alvetec.rdcframework.R
import com.alvetec.rdcframework.model.CameraInstructionStates
import com.alvetec.rdcframework.model.DepositModel
import com.alvetec.rdcframework.views.OrderedListSpan
import com.alvetec.rdcframework.views.RearCheckView
import com.alvetec.rdcframework.views.UISchema
import com.alvetec.rdcframework.views.VIPViewUtils

/**
 * The CameraInstructionBackFragment is the fragment that handles the instruction view for the back side of a check.
 * A view flipper cycles through the instructions on how to take the back of a check.
 */
class CameraInstructionBackFragment : Fragment() {
    private lateinit var mContext: AppCompatActivity
    private lateinit var mSchema : UISchema
    private var instructionFlipper: ViewFlipper? = null
    private var highlightColor = 0
    private var accentColor = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host activity must be an AppCompatActivity, or this cast throws.
        mContext = getActivity() as AppCompatActivity
        mSchema = UISchema.instance
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root_view = inflater.inflate(R.layout.fragment_camera_instruction_back, container, false) as ConstraintLayout

        highlightColor = mSchema.getTextPrimaryColor(mContext)
        // The accent color is fixed to red and does not come from the schema.
        accentColor = Color.RED
        instructionFlipper = root_view.findViewById(R.id.instruction_flipper)

        val title = root_view.findViewById<AppCompatTextView>(R.id.title)
        if (title != null) {
            VIPViewUtils.setTextViewTypeface(title, mSchema.titleTypeface)
        }

        val tvMicr = root_view.findViewById<AppCompatTextView>(R.id.instruction_text)
        // Text size in pixels divided by density, rounded up, e.g. 42 px at density 2.625 gives
        // 16. The autosize call below reads it in unit 2 (COMPLEX_UNIT_SP), so autosizing runs
        // from 8 up to that size in 1 sp steps. The library rejects the range unless the result is
        // above 8.
        val millimeters = Math.ceil((tvMicr.textSize / this.resources.displayMetrics.density).toDouble()).toInt()
        VIPViewUtils.setTextViewTypeface(tvMicr, mSchema.titleTypeface)
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tvMicr, 8, millimeters, 1, 2)
        setupInstructionViews(root_view)

        // Set the animation in and out durations
        setBackAnimationDetails(500, 500, root_view)

        // Load the back-side icon
        val imageView: ImageView = root_view.findViewById(R.id.back_icon)
        val drawableId: Int = R.drawable.check_back
        val drawable = VIPViewUtils.getTintedDrawable(mContext, drawableId, mSchema.getTextPrimaryColor(mContext))
        imageView.setImageDrawable(drawable)

        // Animate the back side checks
        // To ensure that everything is measured before starting the animation, post the animation code
        // to a runnable and attach it to the animated check view.
        val animatedChecks : RearCheckView = root_view.findViewById(R.id.animated_check)
        val staticChecks : RearCheckView = root_view.findViewById(R.id.static_check)
        animatedChecks!!.post(Runnable
        {
            playCheckAnimations(animatedChecks!!, staticChecks!!, 1000)
        })
        return root_view
    }

    override fun onPause() {
        super.onPause()
        // Stopping here keeps the flipper from advancing while the fragment is not in the
        // foreground.
        if (instructionFlipper != null) {
            instructionFlipper!!.stopFlipping()
        }
    }

    override fun onResume() {
        super.onResume()
        if (instructionFlipper != null) {
            // Start flipping shortly after the view is resumed
            instructionFlipper!!.postDelayed({
                instructionFlipper?.startFlipping()
            }, 50)
        }
    }

    /**
     * A simple helper function that plays the check fly-in animation.
     *
     * @param animatedCheckView - the view to use for the fly-in animation
     * @param staticCheckView - the view used for the static check animation
     * @param duration - the time in ms to play the animation
     */
    fun playCheckAnimations(animatedCheckView: RearCheckView, staticCheckView: RearCheckView, duration: Int) {
        // The static check dims to half opacity and stays that way, because fill-after is set.
        var animation = AlphaAnimation(1.0f, 0.5f)
        animation.setFillAfter(true)
        animation.setDuration(duration.toLong())
        animation.setStartOffset(1000)
        val finalScale = 2.0f


        // Create the fade in for the animated check view
        val fade = AlphaAnimation(0.0f, 1.0f)
        fade.setDuration(duration.toLong())
        fade.setFillAfter(true)

        // Create the rotation path for our animated check
        val pathWidth = animatedCheckView.getWidth()
        val pathHeight = animatedCheckView.getHeight()
        val rightX = animatedCheckView.getX() + pathWidth
        val topY = animatedCheckView.getY()

        // The path starts at the view's top-right corner and ends below it by the scaled height,
        // e.g. 200 px for a 100 px view with finalScale 2.
        val path = createRotateAnimation(pathHeight.toFloat(), rightX, topY, rightX, topY + (pathHeight * finalScale), animatedCheckView.getX(), animatedCheckView.getY())
        path.setDuration(duration.toLong())
        path.setFillAfter(true)

        // Scale up bigger
        val scale = ScaleAnimation(1.0f, finalScale, 1.0f, finalScale)
        scale.setDuration(duration.toLong())
        scale.setFillAfter(true)


        // Create a set to hold our animations
        val group = AnimationSet(true)
        group.setStartOffset(1000)
        group.setFillAfter(true)
        group.setInterpolator(DecelerateInterpolator(4.0f))
        group.addAnimation(fade)
        group.addAnimation(path)
        group.addAnimation(scale)

        // Start our animations
        animatedCheckView.startAnimation(group)
        staticCheckView.startAnimation(animation)
    }

    /**
     * Following function sets in/out animation data.
     *
     * @param inDuration - time in ms for switching to this item
     * @param outDuration - time in ms for switching away from this item
     */
    fun setBackAnimationDetails(inDuration: Int, outDuration: Int, layout: ConstraintLayout) {
        val staticCheckDrawable = layout.findViewById<RearCheckView>(R.id.animated_check)
        val viewFlipperIn = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in)
        val viewFlipperOut = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out)
        viewFlipperIn.duration = inDuration.toLong()
        viewFlipperOut.duration = outDuration.toLong()

        if (instructionFlipper != null) {
            // Set the in and out animations
            instructionFlipper!!.inAnimation = viewFlipperIn
            instructionFlipper!!.outAnimation = viewFlipperOut

            // Set the flip interval to the animation time, but at least 2400 ms
            val xfer = staticCheckDrawable.animationTime
            // For example, an animationTime of 3000 gives a 3000 ms interval, and 1500 gives 2400
            // ms.
            instructionFlipper!!.flipInterval = Math.max(xfer.toDouble(), 2400.0).toInt()

            // Attach a listener to the output animation that will advance the state of the check animation.
            if (instructionFlipper!!.outAnimation != null) {
                val outAnim = instructionFlipper!!.outAnimation
                outAnim?.setAnimationListener(object : Animation.AnimationListener {

                    override fun onAnimationEnd(animation: Animation) {
                        // Runs at the end of every outgoing fade. The view found as animated_check
                        // advances one state per flip, which keeps its drawing in step with the
                        // instruction now shown.
                        staticCheckDrawable.advanceAnimationState()
                    }

                    override fun onAnimationRepeat(animation: Animation) {
                    }

                    override fun onAnimationStart(animation: Animation) {
                    }
                })
            }
        }
    }

    /**
     * Creates a rotation animation object that creates a rotation that follows a imaginary elliptical path.
     * @param cH            The height of the check in pixels
     * @param xStartingPtA  The initial X position
     * @param yStartingPtA  The initial Y position
     * @param xStartingPtB  The X ending position
     * @param yStartingPtB  The Y ending position
     * @param originX       The origin X value of the animated view
     * @param originY       The origin Y value of the animated view
     * @return - A path that can be used to create rotation or translation animations along the approximated
     * path.
     */
    fun createRotateAnimation(cH: Float, xStartingPtA: Float, yStartingPtA: Float, xStartingPtB: Float, yStartingPtB: Float, originX: Float, originY: Float): RotateAnimation {
        // Define the origin of the semi-stationary point of the ellipse. This is marked as the X and Y
        // values for the line between the left side of the screen and the starting position of the
        // animation.
        val screenHalf = VIPViewUtils.getScreenWidth(mContext) * 0.5f

        // Determine the appropriate position of the second focus.
        val yScale = cH * 0.02f
        // yMinorA sits 2% of the check height below the start, e.g. 2 px for a 100 px check.
        val yMinorA = yStartingPtA + yScale
        val xMinorB = screenHalf + cH * 2.0f

        // Find the normal of the line between the two points and calculate its equation.
        val m1 = (yStartingPtA - yMinorA) / (xStartingPtA - screenHalf)
        var xAvg = (xStartingPtA + screenHalf) / 2.0f
        var b1 = (yStartingPtA + yMinorA) / 2.0f
        var m0: Float
        var isVertical1: Boolean
        // A zero slope makes the first normal vertical, x = xAvg, so m0 and b1 are not used for
        // the intercept.
        if (m1 == 0.0f) {
            m0 = 0.0f
            b1 = 0.0f
            isVertical1 = true
        } else {
            m0 = -1 / m1
            b1 = b1 - m0 * xAvg
            isVertical1 = false
        }

        // Do the same for the other line, using the same Y value as the first line's second point
        val m2 = (yStartingPtB - yMinorA) / (xStartingPtB - xMinorB)
        val xAvg2 = (xStartingPtB + xMinorB) / 2.0f
        var b2 = (yStartingPtB + yMinorA) / 2.0f
        val m3 = -1 / m2
        b2 = b2 - m3 * xAvg2

        // If the first normal is not vertical then get the X value of the interception point.
        // Otherwise use the X value of the first line's midpoint.
        var xLocation = 0.0f
        var yLocation = 0.0f
        if (!isVertical1) {
            // Solve for the intercept of the two lines
            xLocation = (b2 - b1) / (m0 - m3)

        } else {
            // Use the midpoint X value of the first line.
            xLocation = xAvg
        }

        // Solve for the intercept of the two lines
        yLocation = m3 * xLocation + b2

        // Create the new rotation animation.
        // Obtain the new focal X and Y coordinate relative to the origin.
        xAvg = xLocation - originX
        yLocation = yLocation - originY
        return RotateAnimation(0f, -90f, Animation.ABSOLUTE, xAvg, Animation.ABSOLUTE, yLocation)
    }

    /**
     * Following function adds the views and styles the front_top items based on the schema.
     */
    fun setupInstructionViews(layout: ConstraintLayout) {

        // Get the instruction text
        val steps = resources.getStringArray(R.array.back_instructions)

        // Get the first instruction view.
        val baseText = layout.findViewById<AppCompatTextView>(R.id.instruction_text)!!

        // These view will not change at runtime, so we can leverage this fact to cache all
        // the properties for later use create new views based on the template.

        // Apply the schema specific typeface
        VIPViewUtils.setTextViewTypeface(baseText, mSchema.titleTypeface)

        baseText.setText(buildInstructionText(steps, CameraInstructionStates.INSTRUCTION_STATE_NORMAL))
        val layoutParams = baseText.getLayoutParams()
        val millimeters = Math.ceil((baseText.getTextSize() / this.resources.displayMetrics.density).toDouble()).toInt()
        val colors = baseText.getTextColors()

        layout.findViewById<RearCheckView>(R.id.static_check).animationState = CameraInstructionStates.INSTRUCTION_STATE_NORMAL
        layout.findViewById<RearCheckView>(R.id.animated_check).animationState = CameraInstructionStates.INSTRUCTION_STATE_NORMAL


        // Add one view per step, each emphasizing its own step.
        for (i in steps.indices) {
            // Each flipper view has a 1-based state id. The view's own state is the one
            // emphasized, and these views follow the layout's own text view.
            val state = CameraInstructionStates.fromId(i + 1)
            val newText = AppCompatTextView(mContext)

            // Apply the schema specific typeface
            VIPViewUtils.setTextViewTypeface(newText, mSchema.titleTypeface)
            newText.setGravity(Gravity.START or Gravity.CENTER_VERTICAL)
            // The base size in density-independent units is applied as sp, so it matches the base
            // view only at font scale 1.
            newText.setTextSize(TypedValue.COMPLEX_UNIT_SP, millimeters.toFloat())
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(newText, 1, millimeters, 1, 2)
            newText.setText(buildInstructionText(steps, state))
            newText.setTextColor(colors)
            // Every added view gets the LayoutParams object taken from the base view.
            newText.setLayoutParams(layoutParams)
            newText.setGravity(Gravity.START or Gravity.CENTER_VERTICAL)

            if (instructionFlipper != null) {
                instructionFlipper!!.addView(newText)
            }
        }
    }

    /**
     * Following function adds the views and styles the front_top items based on the schema.
     *
     * @param   list                        -   an array of the instructions presented to the user.
     * @param   animationStateToEmphasize   -   the state whose instruction item is emphasized.
     * @return  A spannable string containing the instruction text.
     */
    fun buildInstructionText(list: Array<String>, animationStateToEmphasize: CameraInstructionStates): SpannableStringBuilder {
        val builder = SpannableStringBuilder()
        val model = DepositModel.getInstance()
        val density = mSchema.getDisplayDensity(mContext)

        // Append all the items
        for (i in list.indices) {
            val state = CameraInstructionStates.fromId(i + 1)
            val emphasize = (state == animationStateToEmphasize)

            // Render placeholders by substituting data
            if (list[i].contains("{ENDORSEMENT}")) {
                // Fill the substitution values
                var endorsementText: String? = null

                // Extract endorsement text from deposit_model if it exists
                endorsementText = if (!model.getEndorsementNames().isEmpty()) {
                    // Only the first endorsement name is used.
                    model.getEndorsementNames()[0]
                } else {
                    mContext.resources.getString(R.string.default_endorsement)
                }

                // Text markup goes below
                list[i] = list[i].replace("{ENDORSEMENT}", "<b>\"$endorsementText\"</b>")
            }

            // Get the position we are appending to.
            val pos = builder.length

            // Append the HTML formatted content
            builder.append(HtmlCompat.fromHtml(list[i], HtmlCompat.FROM_HTML_MODE_LEGACY))

            // Add a newline if it is not the last item in the list.
            if (i < list.size - 1) {
                builder.append("\n")
            }
            val bullet: String = ".";
            // Apply the cursor to the bullet position
            val indent = 22 * density
            builder.setSpan(OrderedListSpan(indent.toInt(), i, bullet, emphasize, highlightColor, accentColor), pos, builder.length, 0)

            // Add another newline if it is not the last item in the list.
            if (i < list.size - 1) {
                builder.append("\n")
            }
        }
        return builder
    }

    companion object
}
