// Stand-in for the OneUI AlertDialog (de.dlyt.yanndroid.oneui, not served): an androidx AlertDialog with a Builder that builds lists itself.
package de.dlyt.yanndroid.oneui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * A working alert dialog. It is an androidx.appcompat AlertDialog, so title, message, buttons
 * and custom views behave as there; the Builder keeps its own parameters because it has to
 * return this class, and shows item lists in a ListView it builds itself.
 */
public class AlertDialog extends androidx.appcompat.app.AlertDialog {

    public AlertDialog(Context context) {
        this(context, resolveDialogTheme(context));
    }

    public AlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public AlertDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Returns the alert dialog theme of the context's theme (the appcompat alertDialogTheme
     * attribute, looked up by name because this class is compiled without the R classes), or 0,
     * which lets the androidx dialog pick its own default.
     */
    public static int resolveDialogTheme(Context context) {
        if (context == null) {
            return 0;
        }
        TypedValue outValue = new TypedValue();
        int attr = context.getResources().getIdentifier("alertDialogTheme", "attr", context.getPackageName());
        if (attr != 0 && context.getTheme().resolveAttribute(attr, outValue, true) && outValue.resourceId != 0) {
            return outValue.resourceId;
        }
        return 0;
    }

    public static class Builder {
        private static final int LIST_NONE = 0;
        private static final int LIST_PLAIN = 1;
        private static final int LIST_SINGLE = 2;
        private static final int LIST_MULTI = 3;

        private final Context context;
        private final int themeResId;

        private CharSequence title;
        private CharSequence message;
        private View view;
        private int viewPadding = -1;

        private CharSequence positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private CharSequence negativeText;
        private DialogInterface.OnClickListener negativeListener;
        private CharSequence neutralText;
        private DialogInterface.OnClickListener neutralListener;

        private boolean cancelable = true;
        private DialogInterface.OnCancelListener onCancelListener;
        private DialogInterface.OnDismissListener onDismissListener;

        private int listType = LIST_NONE;
        private CharSequence[] items;
        private DialogInterface.OnClickListener itemsListener;
        private int checkedItem = -1;
        private boolean[] checkedItems;
        private DialogInterface.OnMultiChoiceClickListener multiChoiceListener;

        public Builder(Context context) {
            this(context, resolveDialogTheme(context));
        }

        public Builder(Context context, int themeResId) {
            this.context = context;
            this.themeResId = themeResId;
        }

        public Context getContext() {
            return context;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setTitle(int titleId) {
            this.title = context.getText(titleId);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setMessage(int messageId) {
            this.message = context.getText(messageId);
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            this.viewPadding = -1;
            return this;
        }

        /**
         * Sets the content view with the given padding (in pixels) on every side.
         */
        public Builder setView(View view, int padding) {
            this.view = view;
            this.viewPadding = padding;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(context.getText(textId), listener);
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            return setNegativeButton(context.getText(textId), listener);
        }

        public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            neutralText = text;
            neutralListener = listener;
            return this;
        }

        public Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
            return setNeutralButton(context.getText(textId), listener);
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            onCancelListener = listener;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            onDismissListener = listener;
            return this;
        }

        /**
         * A plain list: a click reports the position and closes the dialog.
         */
        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            this.listType = LIST_PLAIN;
            this.items = items;
            this.itemsListener = listener;
            return this;
        }

        /**
         * A radio list: a click checks the row and reports its position; the dialog stays open.
         */
        public Builder setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
            this.listType = LIST_SINGLE;
            this.items = items;
            this.checkedItem = checkedItem;
            this.itemsListener = listener;
            return this;
        }

        /**
         * A check box list: a click toggles the row, writes the state into checkedItems (when
         * given) and reports it; the dialog stays open.
         */
        public Builder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener listener) {
            this.listType = LIST_MULTI;
            this.items = items;
            this.checkedItems = checkedItems;
            this.multiChoiceListener = listener;
            return this;
        }

        public AlertDialog create() {
            final AlertDialog dialog = new AlertDialog(context, themeResId);
            if (title != null) {
                dialog.setTitle(title);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            if (positiveText != null) {
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText, positiveListener);
            }
            if (negativeText != null) {
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText, negativeListener);
            }
            if (neutralText != null) {
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, neutralText, neutralListener);
            }

            View content = buildContent(dialog);
            if (content != null) {
                dialog.setView(content);
            }

            // Unlike the androidx builder, which also calls setCanceledOnTouchOutside(true) when
            // the dialog is cancelable, this builder sets only cancelable, so whether a touch
            // outside closes the dialog is left to the dialog's theme.
            dialog.setCancelable(cancelable);
            dialog.setOnCancelListener(onCancelListener);
            dialog.setOnDismissListener(onDismissListener);
            return dialog;
        }

        public AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }

        private View buildContent(AlertDialog dialog) {
            View customView = view;
            if (customView != null && viewPadding >= 0) {
                if (customView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) customView.getParent()).removeView(customView);
                }
                FrameLayout frame = new FrameLayout(dialog.getContext());
                frame.setPadding(viewPadding, viewPadding, viewPadding, viewPadding);
                frame.addView(customView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                customView = frame;
            }
            // The list is installed through setView, so it shows in the custom view area next to
            // any message. The androidx builder instead puts its list in the message panel, and
            // only when no message is set, so a list given together with a message is not shown
            // there.
            ListView listView = listType != LIST_NONE && items != null ? buildList(dialog) : null;
            if (listView == null) {
                return customView;
            }
            if (customView == null) {
                return listView;
            }
            LinearLayout column = new LinearLayout(dialog.getContext());
            column.setOrientation(LinearLayout.VERTICAL);
            column.addView(listView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            column.addView(customView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return column;
        }

        private ListView buildList(final AlertDialog dialog) {
            Context themed = dialog.getContext();
            final ListView listView = new ListView(themed);
            listView.setDivider(null);
            int layout;
            if (listType == LIST_SINGLE) {
                layout = android.R.layout.simple_list_item_single_choice;
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            } else if (listType == LIST_MULTI) {
                layout = android.R.layout.simple_list_item_multiple_choice;
                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            } else {
                layout = android.R.layout.simple_list_item_1;
                listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            }
            listView.setAdapter(new ArrayAdapter<CharSequence>(themed, layout, android.R.id.text1, items));

            if (listType == LIST_SINGLE && checkedItem >= 0 && checkedItem < items.length) {
                listView.setItemChecked(checkedItem, true);
                listView.setSelection(checkedItem);
            } else if (listType == LIST_MULTI && checkedItems != null) {
                for (int i = 0; i < checkedItems.length && i < items.length; i++) {
                    listView.setItemChecked(i, checkedItems[i]);
                }
            }

            final int type = listType;
            final DialogInterface.OnClickListener clickListener = itemsListener;
            final DialogInterface.OnMultiChoiceClickListener multiListener = multiChoiceListener;
            final boolean[] states = checkedItems;
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                    if (type == LIST_MULTI) {
                        boolean checked = listView.isItemChecked(position);
                        if (states != null && position < states.length) {
                            states[position] = checked;
                        }
                        if (multiListener != null) {
                            multiListener.onClick(dialog, position, checked);
                        }
                        return;
                    }
                    if (clickListener != null) {
                        clickListener.onClick(dialog, position);
                    }
                    if (type == LIST_PLAIN) {
                        dialog.dismiss();
                    }
                }
            });
            return listView;
        }
    }
}
