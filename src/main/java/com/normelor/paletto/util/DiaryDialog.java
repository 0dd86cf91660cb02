/*
 * Builds a dialog from a fixed alert layout through a fluent Builder that collects a title, a
 * message, up to three buttons with listeners, a list adapter or a custom view. create inflates
 * the layout, hides each part left unset, fills the rest and wires the clicks; show calls create
 * and displays the result. The body shows only one of message, list or custom view, checked in
 * that order, so a set message hides the other two. Each button or list tap calls its listener
 * first and then dismisses the dialog unless dismissing was turned off.
 */
package com.normelor.paletto.util;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.normelor.paletto.R;

public class DiaryDialog extends Dialog {
    /**
     * theme is a style resource; Builder.create passes its own.
     */
    public DiaryDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private String mTitle;
        /**
         * When set, this wins over the adapter and the custom view in create.
         */
        private String mMessage;

        private String mPositiveButtonText;
        /**
         * Button fields are only filled inside create and stay null before it.
         */
        private Button mPositiveBtn;
        private OnClickListener mPositiveButtonClickListener;

        private String mNegativeButtonText;
        private Button mNegativeBtn;
        private OnClickListener mNegativeButtonClickListener;

        private String mNeutralBtnText;
        private Button mNeutralBtn;
        private OnClickListener mNeutralButtonClickListener;

        private Context mContext;
        /**
         * Passed to setCancelable in create; when true, the back key cancels the dialog.
         */
        private boolean mCancelable = true;

        /**
         * Shown in the body only when no message is set.
         */
        private ListAdapter mAdapter;
        private OnClickListener mOnListClickedListener;

        private View mContentView;

        /**
         * Every button and list click handler reads this when the click happens, so changing it
         * after create still takes effect.
         */
        private boolean mDismissOnButtonClicked = true;

        public void setDismissOnButtonClicked(boolean dismissOnButtonClicked) {
            this.mDismissOnButtonClicked = dismissOnButtonClicked;
        }

        public Builder(Context context) {
            this.mContext = context;
        }

        /**
         * Set the Dialog message from String
         */
        public Builder setMessage(String message) {
            mMessage = message;
            return this;
        }

        /**
         * Set the Dialog message from resource
         */
        public Builder setMessage(int message) {
            // The resource text is resolved now, using the Builder's context, not when the dialog
            // is created.
            mMessage = (String) mContext.getText(message);
            return this;
        }

        /**
         * Set the Dialog title from resource
         */
        public Builder setTitle(int title) {
            mTitle = (String) mContext.getText(title);
            return this;
        }

        /**
         * Set the Dialog title from String
         */
        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        /**
         * Set the list items and their listener; the listener gets the tapped item position.
         */
        public Builder setItems(CharSequence[] items, OnClickListener listener) {
            // Wraps the items in an ArrayAdapter using the platform's select_dialog_item row
            // layout and stores both through setAdapter.
            setAdapter(new ArrayAdapter<CharSequence>(mContext,
                    android.R.layout.select_dialog_item, items), listener);
            return this;
        }

        /**
         * Set a custom content view for the Dialog. If a message is set, the
         * contentView is not added to the Dialog...
         */
        public Builder setContentView(View v) {
            mContentView = v;
            return this;
        }
        
        /**
         * Same effect as setContentView; a later call to either one replaces the view.
         */
        public Builder setView(View v) {
            mContentView = v;
            return this;
        }

        /**
         * Set the positive button resource and it's listener
         */
        public Builder setPositiveButton(int positiveButtonText,
                OnClickListener listener) {
            // Button texts are also resolved from resources at call time.
            mPositiveButtonText = (String) mContext
                    .getText(positiveButtonText);
            mPositiveButtonClickListener = listener;
            return this;
        }

        /**
         * Set the negative button resource and it's listener
         */
        public Builder setNegativeButton(int negativeButtonText,
                OnClickListener listener) {
            mNegativeButtonText = (String) mContext
                    .getText(negativeButtonText);
            mNegativeButtonClickListener = listener;
            return this;
        }

        public Builder setNeutralButton(int neutralButtonText,
                OnClickListener listener) {
            mNeutralBtnText = (String) mContext
                    .getText(neutralButtonText);
            mNeutralButtonClickListener = listener;
            return this;
        }

        /**
         * Create the custom Dialog
         */
        @SuppressLint("Override")
        public DiaryDialog create() {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE); //inflation은 XML file을 View로 바꾸는것을 의미함
            // instantiate the album dialog with the custom Theme
            final DiaryDialog dialog = new DiaryDialog(mContext,
                    R.style.AlbumDialog);
            dialog.setCancelable(mCancelable);
            // Inflated without a parent and added at wrap size; the final setContentView sets this
            // same layout as the content.
            View layout = inflater.inflate(R.layout.abc_alert_dialog_material,null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)); //이렇게 하면 layout을 dialog에 더해줌
            // set the dialog title
            if (mTitle != null) {
                ((TextView) layout.findViewById(R.id.title))
                        .setText(mTitle);
            } else {
                // With no title, both the title area and its divider are hidden.
                layout.findViewById(R.id.title_template).setVisibility(
                        View.GONE);
                layout.findViewById(R.id.titleDivider).setVisibility(View.GONE);
            }

            // With no button text at all, the whole button panel and its divider are hidden;
            // otherwise each button is shown or hidden on its own.
            if (mPositiveButtonText == null && mNegativeButtonText == null && mNeutralBtnText == null) {
                layout.findViewById(R.id.buttonPanel).setVisibility(View.GONE);
                layout.findViewById(R.id.buttonPanelDivider).setVisibility(View.GONE);
            } else {
                if (mPositiveButtonText != null) {
                    mPositiveBtn = (Button) layout
                            .findViewById(R.id.positiveButton);
                    mPositiveBtn.setText(mPositiveButtonText);
                    mPositiveBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mPositiveButtonClickListener != null) {
                                // The listener gets the dialog and BUTTON_POSITIVE and runs before
                                // the dialog is dismissed.
                                mPositiveButtonClickListener.onClick(dialog,
                                        DialogInterface.BUTTON_POSITIVE);
                            }
                            if (mDismissOnButtonClicked) {
                                dialog.dismiss();
                            }
                        }
                    });

                    // The right spacer appears only when the positive button shares the panel with
                    // at least one other button.
                    if (mNeutralBtnText != null || mNegativeButtonText != null) {
                        layout.findViewById(R.id.rightSpacer).setVisibility(
                                View.VISIBLE);
                    }
                } else {
                    // positive button isn't set, remove
                    layout.findViewById(R.id.positiveButton).setVisibility(
                            View.GONE);
                }

                if (mNegativeButtonText != null) {
                    mNegativeBtn = (Button) layout
                            .findViewById(R.id.negativeButton);
                    mNegativeBtn.setText(mNegativeButtonText);
                    mNegativeBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Same pattern as the positive button, with BUTTON_NEGATIVE.
                            if (mNegativeButtonClickListener != null) {
                                mNegativeButtonClickListener.onClick(dialog,
                                        DialogInterface.BUTTON_NEGATIVE);
                            }
                            if (mDismissOnButtonClicked) {
                                dialog.dismiss();
                            }
                        }
                    });
                } else {
                    // negative button not set, remove
                    layout.findViewById(R.id.negativeButton).setVisibility(
                            View.GONE);
                }

                if (mNeutralBtnText != null) {
                    mNeutralBtn = (Button) layout
                            .findViewById(R.id.neutralButton);
                    mNeutralBtn.setText(mNeutralBtnText);
                    mNeutralBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Neutral taps report BUTTON_NEUTRAL, then dismiss under the same
                            // flag.
                            if (mNeutralButtonClickListener != null) {
                                mNeutralButtonClickListener.onClick(dialog,
                                        DialogInterface.BUTTON_NEUTRAL);
                            }
                            if (mDismissOnButtonClicked) {
                                dialog.dismiss();
                            }
                        }
                    });

                    // The left spacer appears only when both the neutral and negative buttons are
                    // shown.
                    if (mNegativeButtonText != null) {
                        layout.findViewById(R.id.leftSpacer).setVisibility(
                                View.VISIBLE);
                    }
                } else {
                    // neutral button not set, remove
                    layout.findViewById(R.id.neutralButton).setVisibility(
                            View.GONE);
                }
            }
            // set the dialog message
            if (mMessage != null) {
                ((TextView) layout.findViewById(R.id.message))
                        .setText(mMessage);

            } else if(mAdapter != null) {
                // if no message set
                // show the list in the dialog body

                layout.findViewById(R.id.messageScrollView).setVisibility(View.GONE);
                // Reached only when no message is set: the message scroll view is hidden and this
                // ListView shows the adapter's rows.
                ListView lv = (ListView) layout.findViewById(R.id.messageContent);
                lv.setVisibility(View.VISIBLE);
                lv.setAdapter(mAdapter);
                // The item listener is set once here and reads mOnListClickedListener when a row
                // is tapped.
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if(mOnListClickedListener != null) {
                            // The tapped row's position is passed as which, for example 2 for the
                            // third item.
                            mOnListClickedListener.onClick(dialog, position);
                        }
                        if(mDismissOnButtonClicked) {
                            dialog.dismiss();
                        }
                    }
                });
            } else if(mContentView != null) {
                // The custom view is used only when neither a message nor an adapter is set; it
                // replaces everything in the inner layout at full width and wrap height.
                LinearLayout ll = (LinearLayout)layout.findViewById(R.id.messageInnerLayout);
                ll.removeAllViews();
                ll.addView(mContentView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            dialog.setContentView(layout);
            return dialog;
        }

        /**
         * Creates a new dialog on every call, so calling twice shows two dialogs.
         */
        public DiaryDialog show() {
            DiaryDialog dialog = create();
            dialog.show();
            return dialog;
        }

        /**
         * Returns nothing, unlike the other setters, so it cannot be chained; setItems calls it
         * and returns the Builder itself.
         */
        public void setAdapter(ListAdapter adapter, OnClickListener onClickListener) {
            mAdapter = adapter;
            mOnListClickedListener = onClickListener;
        }
    }
}
