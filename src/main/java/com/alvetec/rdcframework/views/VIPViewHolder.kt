package com.alvetec.rdcframework.views

import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.alvetec.rdcframework.R

/**
 * Defines the various RecyclerView ViewHolder subclasses for the VIP Framework
 */
internal class VIPViewHolder {

    /**
     * Error implementation of ViewHolder
     */
    class ErrorInfoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Gets the title view
         */
        val titleView: TextView

        /**
         * Gets the subtitle view
         */
        val subtitleView: TextView

        /**
         * Gets the icon view
         */
        val iconView: ImageView

        /**
         * Construct new error info view holder with default
         */
        init {
            // Schema values are read only in this init. Changing UISchema later does not restyle
            // holders that already exist, only ones created afterwards.
            val schema = UISchema.instance

            titleView = itemView.findViewById(R.id.o0)
            VIPViewUtils.setTextViewTypeface(titleView, schema.titleTypeface)

            subtitleView = itemView.findViewById(R.id.m0)
            VIPViewUtils.setTextViewTypeface(subtitleView, schema.titleTypeface)

            iconView = itemView.findViewById(R.id.n0)
        }
    }

    /**
     * Container class to hold an error image
     */
    class ErrorImgViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Gets the imageView
         */
        val imageView: ImageView = itemView.findViewById(R.id.C)
    }

    /**
     * Container class to hold a button
     */
    class ViewHolderButton(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Gets the button
         */
        val button: MaterialButton = view.findViewById(R.id.g)

        /**
         * Constructs a new button ViewHolder
         */
        init {
            val schema = UISchema.instance
            val typeface = schema.buttonTypeface

            // A null schema typeface leaves the typeface from the layout in place.
            if (typeface != null) {
                button.typeface = typeface
            }

            // Passing false selects applyStyle on the registered callback. If showIcons is false,
            // the icon is removed first.
            schema.styleButton(view.context, button, false)
        }
    }

    /**
     * Callback handler for a click
     */
    interface IViewHolderClickHandler {
        /**
         * Raised when item clicked
         */
        fun onItemClick(caller: View?, position: Int)
    }

    /**
     * Container class to hold view and label
     */
    class ViewHolderLabel(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Gets the labelView
         */
        val labelView: AppCompatTextView = view as AppCompatTextView

        /**
         * Construct a new label view holder
         */
        init {
            val schema = UISchema.instance

            // labelView is the itemView itself, so the inflated root must be an AppCompatTextView
            // or construction throws ClassCastException.
            VIPViewUtils.setTextViewTypeface(labelView, schema.titleTypeface)
            // getTextPrimaryColor resolves through textPrimaryColorRes.
            labelView.setTextColor(schema.getTextPrimaryColor(view.context))
        }
    }

    /**
     * A viewholder that contains a section label
     */
    class ViewHolderSectionHeader(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Gets the view
         */
        val headerView: AppCompatTextView = view.findViewById(R.id.D0)

        /**
         * Constructs a new section header view holder
         */
        init {
            val schema = UISchema.instance
            VIPViewUtils.setTextViewTypeface(headerView, schema.sectionTypeface)
            // The color goes on the whole row, not just the text view, so the section band spans
            // the full item width.
            view.setBackgroundColor(schema.getSectionBackgroundColor(view.context))
            headerView.setTextColor(schema.getSubtitleColor(view.context))
        }
    }

    /**
     * A ViewHolder that contains a header label and an action button aligned at the right
     */
    class ViewHolderSectionHeaderItem(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Gets the header view
         */
        val headerView: AppCompatTextView = view.findViewById(R.id.D0)

        /**
         * Gets the action button view
         */
        val actionButton: MaterialButton = view.findViewById(R.id.l)

        /**
         * Construct a new viewholder for header items
         */
        init {
            val schema = UISchema.instance
            val context = view.context

            // The whole row takes the section background, matching ViewHolderSectionHeader.
            view.setBackgroundColor(schema.getSectionBackgroundColor(context))

            VIPViewUtils.setTextViewTypeface(headerView, schema.sectionTypeface)
            headerView.setTextColor(schema.getSubtitleColor(context))

            val typeface = schema.buttonTypeface

            if (typeface != null) {
                actionButton.typeface = typeface
            }

            // getValueColor resolves through valueColorRes. The same value tints the icon
            // below, so text and icon always match.
            actionButton.setTextColor(schema.getValueColor(context))

            if (!schema.showIcons) {
                // No tint is set in this branch, because there is no icon left to tint.
                actionButton.icon = null
            } else {
                // A single empty state set matches every state, so the icon has one tint whether
                // it is pressed, focused or disabled.
                actionButton.iconTint = ColorStateList(
                    arrayOf(IntArray(0)),
                    intArrayOf(
                        schema.getValueColor(context)
                    )
                )
            }
        }
    }

    /**
     * Defines a view holder for a branded footer view
     */
    class ViewHolderFooterLogos(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * The logo view
         */
        private val logoView: ImageView

        /**
         * The icon view
         */
        private val iconView: ImageView

        /**
         * Construct a new FooterView ViewHolder for displaying a custom logo
         */
        init {
            val schema = UISchema.instance

            logoView = itemView.findViewById(R.id.R)

            val bitmap = schema.footerBitmap

            if (bitmap != null) {
                logoView.setImageBitmap(bitmap)
                // Visibility is set in both branches because the layout's starting visibility is
                // not relied on.
                logoView.visibility = View.VISIBLE
            } else {
                // GONE rather than INVISIBLE, so an absent logo takes no space in the footer.
                logoView.visibility = View.GONE
            }

            iconView = itemView.findViewById(R.id.S)

            val res = schema.footerIconRes

            if (res != null) {
                iconView.setImageResource(res)
                // The description can be null, which leaves the icon without accessibility text.
                iconView.contentDescription = schema.footerContentDescription
                iconView.visibility = View.VISIBLE
            } else {
                // The icon is hidden whenever footerIconRes is null, even if a content description
                // is set.
                iconView.visibility = View.GONE
            }
        }
    }
}
