/*
 * Shows one camera instruction screen (front, back or preview), chosen from an intent extra and
 * styled from UISchema. onCreate applies the theme before inflating the layout, hides the status
 * bar, colors the panel, checkbox and done button, and adds the matching fragment only when the
 * activity is first created. For front and back, the "do not show" checkbox shows the inverse of a
 * stored "show" flag in the RDCSettings preferences. Each toggle sends an event and writes the
 * inverted value back. The done button and the home action both finish the activity.
 */
package com.alvetec.rdcframework.activities

import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.CompoundButtonCompat
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.alvetec.rdcframework.R
import com.alvetec.rdcframework.model.DepositModel
import com.alvetec.rdcframework.utility.EventManager
import com.alvetec.rdcframework.views.UISchema

/**
 * An activity representing a single camera instruction screen.
 */

class CameraInstructionActivity : AppCompatActivity() {
    /**
     * Stays FRONT when the intent carries no kind extra.
     */
    private var instructionKind: RDCInstructionKind = RDCInstructionKind.FRONT

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val extras = intent.extras
        if (extras != null) {
            val computedKind = extras.getString("com.alvetec.deposit.instructionKind")
            if (computedKind != null) {
                // valueOf throws IllegalArgumentException if the string is not the exact name of
                // an enum constant.
                instructionKind = RDCInstructionKind.valueOf(computedKind)
            }
        }

        // The shared schema supplies the theme, colors and typefaces used throughout this method.
        val schema = UISchema.instance
        // Only a positive theme resource id changes the theme. It must be applied before setContentView so the
        // inflated views pick it up.
        if (schema.themeResId > 0) {
            setTheme(schema.themeResId)
        }

        setContentView(R.layout.activity_camera_instruction)

        // From API 30 the window insets controller hides the status bar. The ?. call skips this
        // when the controller is null. Older versions use the fullscreen window flag instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.hide(WindowInsets.Type.statusBars())
        } else {
            @Suppress("DEPRECATION")
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }

        // These views come from the layout set just above, so the lookups must follow
        // setContentView.
        val root = findViewById<ConstraintLayout>(R.id.instruction_root)

        val view = root.findViewById<LinearLayout>(R.id.instruction_panel)
        view.setBackgroundColor(schema.getPrimaryColor(this))

        val doNotShowCheckbox = root.findViewById<CheckBox>(R.id.do_not_show_checkbox)
        doNotShowCheckbox.setTextColor(schema.getBarLabelColor(this))
        // With a null typeface the checkbox keeps its default font.
        schema.subtitleTypeface?.let { doNotShowCheckbox.typeface = it }

        // On recreation the fragment manager restores the fragment it already holds, so the
        // fragment is added only on first creation.
        if (savedInstanceState == null) {
            val fragmentManager: FragmentManager = getSupportFragmentManager()
            val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()
            // The when covers every kind, so exactly one fragment is placed in the container.
            when (instructionKind) {
                RDCInstructionKind.FRONT -> {
                    val fragment = CameraInstructionFrontFragment()
                    fragmentTransaction.replace(R.id.instruction_fragment_container, fragment)
                }
                RDCInstructionKind.BACK -> {
                    val fragment = CameraInstructionBackFragment()
                    fragmentTransaction.replace(R.id.instruction_fragment_container, fragment)
                }
                RDCInstructionKind.PREVIEW -> {
                    val fragment = CameraInstructionsPreviewFragment()
                    fragmentTransaction.replace(R.id.instruction_fragment_container, fragment)
                }
            }
            // The commit is asynchronous: the fragment attaches after onCreate returns, not on
            // this line.
            fragmentTransaction.commit()
        }

        // Set the color of checkbox (theme schema)
        val states =
            arrayOf(
                intArrayOf(android.R.attr.state_checked),
                intArrayOf()
            )

        // Colors pair with states by index: the first color for checked, the second for the
        // catch-all state.
        val colors = intArrayOf(
            schema.getBarButtonColor(this),
            schema.getBarLabelColor(this)
        )

        // The first matching state wins. A checked box uses the bar button color, and the empty
        // state set matches every other state with the bar label color.
        val myList = ColorStateList(states, colors)

        doNotShowCheckbox.let {
            CompoundButtonCompat.setButtonTintList(it, myList)
        }

        // Configure preference settings accordingly
        // When state is checked, do not show again
        // When state is unchecked, show message
        when (instructionKind) {
            // Front and back each have their own persisted flag. The key picks which one.
            RDCInstructionKind.FRONT, RDCInstructionKind.BACK -> {

                val sharedPrefs = getSharedPreferences("RDCSettings", Context.MODE_PRIVATE)

                // Retrieve persisted values or use default value
                val key = if (instructionKind == RDCInstructionKind.FRONT) {
                    "settings.deposit.showFrontInstruction"
                } else {
                    "settings.deposit.showBackInstruction"
                }

                // When state is checked, set do not show checkbox to TRUE
                val showStatus = sharedPrefs.getBoolean(key, true)
                // The stored value means "show" and the checkbox means "do not show", so the value
                // is inverted. A missing key defaults to true, which leaves the box unchecked.
                doNotShowCheckbox.isChecked = !showStatus

                // The listener is attached after the initial isChecked assignment, so loading the
                // saved state neither sends an event nor writes preferences.
                doNotShowCheckbox.setOnCheckedChangeListener { c, checked ->
                    onDoNotShowChanged(this@CameraInstructionActivity, sharedPrefs, c, checked)
                }
            }
            // Preview has no persisted setting. INVISIBLE hides the checkbox but, unlike GONE,
            // keeps its space in the layout.
            RDCInstructionKind.PREVIEW -> {
                doNotShowCheckbox.visibility = View.INVISIBLE
            }
        }

        // This check runs after the kind-specific setup, so it hides the checkbox even for front
        // and back screens that were configured above.
        if (DepositModel.getInstance().isAlwaysShowCameraInstructions()) {
            doNotShowCheckbox.visibility = View.INVISIBLE
        }

        val doneButton = root.findViewById<Button>(R.id.done_button)
        schema.buttonTypeface?.let { doneButton.typeface = it }

        doneButton.setTextColor(schema.getHighlightColor(this))
        // Tapping done only finishes the activity and writes nothing further.
        doneButton.setOnClickListener { closeOnClick(this@CameraInstructionActivity, it) }
    }

    /**
     * Returns true without inflating any items, so the options menu is shown empty.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up/home button closes the screen the same way the done button does.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    }

    companion object {
        /**
         * Receives the activity explicitly because companion functions have no activity instance
         * of their own.
         */
        private fun onDoNotShowChanged(
            context: CameraInstructionActivity,
            sharedPrefs: SharedPreferences,
            button: CompoundButton,
            isChecked: Boolean
        ) {

            // Any kind other than FRONT is reported as BACK. Only FRONT and BACK screens attach
            // this listener.
            if (isChecked) {
                EventManager.sendEvent(
                    if (context.instructionKind == RDCInstructionKind.FRONT)
                        EventManager.RDCUserEvents.setFrontInstructionDoNotShowOn
                    else
                        EventManager.RDCUserEvents.setBackInstructionDoNotShowOn
                )
            } else {
                EventManager.sendEvent(
                    if (context.instructionKind == RDCInstructionKind.FRONT)
                        EventManager.RDCUserEvents.setFrontInstructionDoNotShowOff
                    else
                        EventManager.RDCUserEvents.setBackInstructionDoNotShowOff
                )
            }

            val editor = sharedPrefs.edit()

            val key = if (context.instructionKind == RDCInstructionKind.FRONT) {
                "settings.deposit.showFrontInstruction"
            } else {
                "settings.deposit.showBackInstruction"
            }

            // So when the check box is checked, do not show is true,
            // when not checked, isChecked is false
            editor.putBoolean(key, !isChecked)

            // apply updates the in-memory preferences at once and writes them to disk in the
            // background, without reporting failure.
            editor.apply()
        }

        /**
         * Finishes the given activity. The clicked view is not read.
         */
        private fun closeOnClick(context: CameraInstructionActivity, view: View) {
            context.finish()
        }
    }
}
