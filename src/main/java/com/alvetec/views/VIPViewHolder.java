/*
 * Groups the RecyclerView view holders for each row layout with two callback interfaces for item
 * taps. Holders that implement a click or long-click listener forward the event with their current
 * adapter position to a handler field, dropping it when the field is null; the rest only hold the
 * row view. Constructors just call super, so the holder must be registered as its view's listener
 * and its package-private handler fields filled from this package before any event arrives.
 */
package com.alvetec.views;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class VIPViewHolder
{
    //  Image Capture View Holder
    public static class ViewHolderImageCapture extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
    {
        /**
         * Not set by the constructor; it stays null until assigned after construction.
         */
        public ThumbnailImageView imageView;

        IViewHolderClickHandler clickHandler;
        IViewHolderLongClickHandler longClickHandler;


        @Override
        public void onClick( View v)
        {
            if (clickHandler != null)
            {
                // getAdapterPosition returns RecyclerView.NO_POSITION (-1) if the item was removed
                // or its layout is pending, so handlers may receive -1.
                clickHandler.onItemClick( v, getAdapterPosition());
            }
        }


        @Override
        public boolean onLongClick( View v)
        {
            if (longClickHandler != null)
            {
                // The handler's result decides whether the long press is consumed; with no handler
                // false is returned, so the view treats it as unhandled.
                return  longClickHandler.onItemLongClick( v, getAdapterPosition());
            }

            return false;
        }


        /**
         * Protected, so only this package or subclasses can create it.
         */
        protected ViewHolderImageCapture(View itemView)
        {
            super(itemView);
        }
    }


    //  Label Subtitle View Holder
    public static class ViewHolderLabelSubtitle extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        IViewHolderClickHandler clickHandler;

        @Override
        public void onClick( View v)
        {
            if (clickHandler != null)
            {
                // Same forwarding as the image capture holder: no handler means the tap is
                // ignored.
                clickHandler.onItemClick( v, getAdapterPosition());
            }
        }


        protected ViewHolderLabelSubtitle(View itemView)
        {
            super(itemView);
        }
    }


    //  Label Value Subtitle View Holder
    public static class ViewHolderLabelValueSubtitle extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        IViewHolderClickHandler clickHandler;

        @Override
        public void onClick( View v)
        {
            if (clickHandler != null)
            {
                // The position may be -1 here too, as above.
                clickHandler.onItemClick( v, getAdapterPosition());
            }
        }


        protected ViewHolderLabelValueSubtitle(View itemView)
        {
            super(itemView);
        }
    }


    //  Label Value View Holder
    public static class ViewHolderLabelValue extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        IViewHolderClickHandler clickHandler;

        @Override
        public void onClick( View v)
        {
            if (clickHandler != null)
            {
                clickHandler.onItemClick( v, getAdapterPosition());
            }
        }


        protected ViewHolderLabelValue(View itemView)
        {
            super(itemView);
        }
    }


    //  Image - Label - Value - Subtitle View Holder
    public static class ViewHolderImageLabelValueSubtitle extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
    {
        IViewHolderClickHandler clickHandler;
        IViewHolderLongClickHandler longClickHandler;


        @Override
        public void onClick( View v)
        {
            if (clickHandler != null)
            {
                clickHandler.onItemClick( v, getAdapterPosition());
            }
        }


        @Override
        public boolean onLongClick( View v)
        {
            if (longClickHandler != null)
            {
                // Returns the handler's answer, so a true result keeps the long press from also
                // counting as a click.
                return longClickHandler.onItemLongClick( v, getAdapterPosition());
            }

            return false;
        }


        protected ViewHolderImageLabelValueSubtitle(View itemView)
        {
            super(itemView);
        }
    }


    //  Spinner - Image - Label View Holder
    public static class ViewHolderSpinnerImageLabel extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        IViewHolderClickHandler clickHandler;

        @Override
        public void onClick( View v)
        {
            if (clickHandler != null)
            {
                // Unlike the image label row, this holder takes taps only; long presses are not
                // forwarded.
                clickHandler.onItemClick( v, getAdapterPosition());
            }
        }


        protected ViewHolderSpinnerImageLabel(View itemView)
        {
            super(itemView);
        }
    }


    //  Image Errors View Holder
    public static class ViewHolderImageErrors extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        IViewHolderClickHandler clickHandler;

        @Override
        public void onClick(View v)
        {
            if (clickHandler != null)
            {
                // Taps on the error row go through the same null-checked forwarding.
                clickHandler.onItemClick( v, getAdapterPosition());
            }
        }


        protected ViewHolderImageErrors(View itemView)
        {
            super(itemView);
        }
    }


    //  Label - Edit Subtitle View Holder
    public static class ViewHolderLabelEditSubtitle extends RecyclerView.ViewHolder
    {
        /**
         * Display-only row: no listener interface, so taps are never forwarded.
         */
        protected ViewHolderLabelEditSubtitle(View itemView)
        {
            super(itemView);
        }
    }


    //  Footer Watermark View Holder
    public static class ViewHolderFooterWatermark extends RecyclerView.ViewHolder
    {
        /**
         * Like the other display-only holders, it only wraps the row view.
         */
        protected ViewHolderFooterWatermark(View itemView)
        {
            super(itemView);
        }
    }


    //  Label View Holder
    public static class ViewHolderLabel extends RecyclerView.ViewHolder
    {
        protected ViewHolderLabel(View itemView)
        {
            super(itemView);
        }
    }


    //  Section Header View Holder
    public static class ViewHolderSectionHeader extends RecyclerView.ViewHolder
    {
        protected ViewHolderSectionHeader(View itemView)
        {
            super(itemView);
        }
    }



    //  Interfaces
    public interface IViewHolderClickHandler
    {
        /**
         * position is the holder's adapter position at tap time, possibly -1.
         */
        void onItemClick(View view, int position);
    }


    public interface IViewHolderLongClickHandler
    {
        /**
         * Return true to consume the long press; false lets it fall through as unhandled.
         */
        boolean onItemLongClick(View view, int position);
    }
}
