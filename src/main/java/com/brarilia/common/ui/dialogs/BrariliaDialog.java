/*
 * Builds a dialog fragment from settings that are gathered before the fragment creates its view,
 * and turns those settings into views only when it does. Setters and the nested Builder store an
 * icon, a title, a description, prebuilt button views and a vertical LinearLayout of custom rows
 * in fields. onCreateView inflates dialog_layout, and initializeUI copies each stored item into
 * it, making each optional section visible only when it has content. Button and row views are
 * built once with the caller's context and are kept across view rebuilds because the instance is
 * retained, so onDestroyView detaches them and the next onCreateView adds them again. onClick
 * routes clicks on buttons and on clickable rows to the stored listeners and decides whether the
 * dialog closes.
 */
package com.brarilia.common.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.brarilia.common.R;

/**
 * Dialog class that can be one button or three buttons
 */
public class BrariliaDialog extends DialogFragment implements OnClickListener, OnGroupExpandListener {
    
    /**
     * Fragment tag passed by show(FragmentManager), so every instance shown through that method
     * uses this same tag.
     */
    private static final String TAG = "BrariliaDialog";
    /**
     * Sentinel for no resource id, compared against icon and text-colour arguments; Android
     * resource ids are never zero.
     */
    private static final int NO_RESOURCE = 0;
    /**
     * Gravity used by the Builder.setDesc overloads that take no gravity argument.
     */
    private static final int DEFAULT_DESC_GRAVITY = Gravity.CENTER;
    /**
     * Not final; setDefaultIcon replaces it and initializeUI reads it when the view is created, so
     * a change reaches any dialog whose view is created afterwards and that has no icon of its
     * own.
     */
    private static int DIALOG_ICON_DEFAULT_RESOURCE = R.drawable.icon;

    private boolean mDimBehind = true;
    /**
     * Read only in onCreate, so a setCancelable call after the fragment is created does not reach
     * the dialog that is showing.
     */
    private boolean mCancelable = true;
    /**
     * When true, initializeUI hides the positive container and skips setButtons, so no button view
     * is attached and no button container is made visible.
     */
    private boolean mNoButtons = false;

    private Drawable mIcon;
    private CharSequence mTitle;
    private CharSequence mDesc;
    /**
     * Set only together with mDesc, and used only when the description is non-empty.
     */
    private int mDescGravity;
    
    /**
     * Vertical container that the first add* call creates lazily and every later add* call shares;
     * rows appear in call order, and null leaves the ll_custom_content section as the layout
     * inflates it.
     */
    private LinearLayout mCustomContent;
    /**
     * Built by setPositiveButton, or in setButtons with the default OK text; whichever view is
     * stored is reused on every view rebuild.
     */
    private View mPositiveBtn;
    /**
     * Colour resource id for the positive label, or NO_RESOURCE to let setButtons apply its
     * default colour rule.
     */
    private int mPositiveTextColor;
    private View mNegativeBtn;
    private View mMiddleBtn;
    /**
     * Set by addExpandableList; when more than one list is added, only the last one is held here.
     */
    private ExpandableListView mExpandableListView;
    /**
     * The setters store a listener only when it is non-null, so passing null in a later set*Button
     * call keeps the earlier listener.
     */
    private OnClickListener mPositiveBtnClickListener;
    private OnClickListener mNegativeBtnClickListener;
    private OnClickListener mMiddleBtnClickListener;
    /**
     * Maps the id given to addImage, addText or addCheckbox to that row's listener; it is created
     * by the first add with a listener, so it stays null when no row is clickable.
     */
    private SparseArray<OnClickListener>  mCustomContentListeners;
    
    private OnDismissListener mOnDismissListener;
    
    private boolean mDisplayContentDivider;
    
    /**
     * This is static, so it changes the icon of every later-built BrariliaDialog that has no icon of
     * its own.
     */
    public static void setDefaultIcon(int iconResource) {
        DIALOG_ICON_DEFAULT_RESOURCE = iconResource;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Calls the superclass directly because the override below only stores the flag; this is
        // the point where mCancelable takes effect.
        super.setCancelable(mCancelable);
        // STYLE_NO_TITLE removes the window's own title bar, and the title view inside
        // dialog_layout is used instead.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogNoTitle);
        // The instance survives configuration changes, so the fields holding built views and
        // listeners are kept, and onDestroyView detaches those views before onCreateView adds them
        // again.
        setRetainInstance(true);
    }

    public void show(FragmentManager fragmentManager) {
        super.show(fragmentManager, TAG);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the DialogFragment attaches the returned view
        // itself.
        View v = inflater.inflate(R.layout.dialog_layout, container, false);
        // DialogFragment has already created its dialog by the time onCreateView runs, so
        // getDialog() returns it here.
        Window window = getDialog().getWindow();
        // A transparent window background lets the inflated layout's own background give the
        // dialog its visible shape.
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        
        // The flag is only ever cleared, never set, so when mDimBehind is true the theme decides
        // whether the background dims.
        if (!mDimBehind) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        initializeUI(v);
        return v;
    }
    
    /**
     * The icon is always set and falls back to DIALOG_ICON_DEFAULT_RESOURCE. The title,
     * description, divider and custom content change only when they are set, so otherwise their
     * visibility comes from dialog_layout.
     */
    private void initializeUI(View v) {
        ImageView icon = v.findViewById(R.id.icon);
        TextView title = v.findViewById(R.id.title);
        TextView desc = v.findViewById(R.id.desc);
        
        if (mIcon != null) {
            icon.setImageDrawable(mIcon);
        } else {
            icon.setImageResource(DIALOG_ICON_DEFAULT_RESOURCE);
        }

        // TextUtils.isEmpty is true for null and for zero-length text, and in both cases the title
        // view keeps its inflated state.
        if (!TextUtils.isEmpty(mTitle)){
            title.setText(mTitle);
            title.setVisibility(View.VISIBLE);
        } 
        if (!TextUtils.isEmpty(mDesc)){
            desc.setText(mDesc);
            desc.setGravity(mDescGravity);
            desc.setVisibility(View.VISIBLE);
        }
        if (mDisplayContentDivider) {
            View divider = v.findViewById(R.id.content_divider);
            divider.setVisibility(View.VISIBLE);
        }
        // A view can have only one parent; after a rebuild, onDestroyView has already removed
        // mCustomContent from the old container, so adding it here succeeds.
        if (mCustomContent != null) {
            View customContentContainer = v.findViewById(R.id.ll_custom_content);
            customContentContainer.setVisibility(View.VISIBLE);
            ((ViewGroup)customContentContainer).addView(mCustomContent);
        }
        if (!mNoButtons) {
            setButtons(v);
        } else {
            v.findViewById(R.id.btn_positive).setVisibility(View.GONE);
        }
    }

    /**
     * Gives the list a fixed height that fits every group header plus one child row, then expands
     * group 0. measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural height. For
     * example, 3 groups of 40px, a first child of 30px and a divider of 2px give 120 + 30 + 2 * 2
     * = 154px.
     */
    public void adjustListViewHeightBasedOnChildren(final BaseExpandableListAdapter listAdapter) {
        // get listview height
        if (mExpandableListView == null || listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        // With no groups the method returns before getChildView(0, 0) is called, and the list
        // height stays unchanged.
        if (listAdapter.getGroupCount() == 0) {
            return;
        }
        for (int i = 0; i < listAdapter.getGroupCount(); i++) {
            // Passing a null convertView makes the adapter build a fresh row that is used only for
            // measuring.
            View groupItem = listAdapter.getGroupView(i, false, null, mExpandableListView);
            groupItem.measure(0, 0);
            totalHeight += groupItem.getMeasuredHeight();
        }

        // Only the first child of group 0 is measured, so the adapter must answer getChildView(0,
        // 0).
        View listItem = listAdapter.getChildView(0, 0, false, null, mExpandableListView);
        if (listItem != null) {
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        
        ViewGroup.LayoutParams params = mExpandableListView.getLayoutParams();
        // One divider sits between each pair of groups, hence groupCount - 1 dividers.
        int height = totalHeight + (mExpandableListView.getDividerHeight() * (listAdapter.getGroupCount() - 1));
        params.height = height;
        mExpandableListView.setLayoutParams(params);
        mExpandableListView.requestLayout();

        // expandGroup notifies the group-expand listener that addExpandableList registers, so
        // onGroupExpand then collapses the other groups.
        if (listAdapter.getGroupCount() > 0) {
            mExpandableListView.expandGroup(0);
        }
    }

    @Override
    public void setCancelable(boolean cancelable) {
        // Does not call super; the stored flag reaches the dialog only through onCreate.
        mCancelable = cancelable;
    }
    
    /**
     * The containers, not the inner button views, get this as their click listener, so onClick
     * sees the ids btn_positive, btn_negative and btn_middle.
     */
    private void setButtons(View v) {
        View positiveBtnContainer = v.findViewById(R.id.btn_positive);
        if (mPositiveBtn == null) {
            // This default button has no listener, so a click on it only dismisses the dialog; it
            // is stored in the field, so a rebuild reuses the same view.
            mPositiveBtn = buildBtnView(getActivity(), getString(R.string.OK), NO_RESOURCE);
        }
        ((ViewGroup)positiveBtnContainer).addView(mPositiveBtn);
        positiveBtnContainer.setOnClickListener(this);
        TextView tvPositiveBtn = positiveBtnContainer.findViewById(R.id.btn_text);
        // An explicit colour wins; otherwise the positive label turns dialog_btn_text_green only
        // when a negative or middle button exists, and a lone button keeps the layout's colour.
        if (mPositiveTextColor != NO_RESOURCE) {
            tvPositiveBtn.setTextColor(getResources().getColor(mPositiveTextColor));
        } else {
            if (mNegativeBtn != null || mMiddleBtn != null) {
                tvPositiveBtn.setTextColor(getResources().getColor(R.color.dialog_btn_text_green));
            }
        }
        // The negative and middle containers and their dividers are made visible only when their
        // button was set.
        if (mNegativeBtn != null) {
            View negativeBtnContainer = v.findViewById(R.id.btn_negative);
            ((ViewGroup)negativeBtnContainer).addView(mNegativeBtn);
            negativeBtnContainer.setOnClickListener(this);
            negativeBtnContainer.setVisibility(View.VISIBLE);
            v.findViewById(R.id.btn_divider1).setVisibility(View.VISIBLE);
        }
        if (mMiddleBtn != null) {
            View middleBtnContainer = v.findViewById(R.id.btn_middle);
            ((ViewGroup)middleBtnContainer).addView(mMiddleBtn);
            middleBtnContainer.setOnClickListener(this);
            middleBtnContainer.setVisibility(View.VISIBLE);
            v.findViewById(R.id.btn_divider2).setVisibility(View.VISIBLE);
        }
    }
    

    @Override
    public void onDismiss(DialogInterface dialog) {
        // DialogFragment's own dismissal handling runs first, and the caller's listener is
        // notified after it.
        super.onDismiss(dialog);
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }
    }
    
    @Override
    public void onDestroyView() {

        // clear the dismiss message of a retained dialog
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        // The retained views go into the next view that onCreateView builds, so they leave this
        // one's containers first.
        for (View retained : new View[] {mCustomContent, mPositiveBtn, mNegativeBtn, mMiddleBtn}) {
            if (retained != null && retained.getParent() != null) {
                ((ViewGroup) retained.getParent()).removeView(retained);
            }
        }

        super.onDestroyView();
    } 
    
    public void setDimBehind(boolean dimBehind) {
        mDimBehind = dimBehind;
    }
    
    public void setIcon(Drawable icon) {
        mIcon = icon;
    }
    
    public void setTitle(Context context, int id) {
        // The string is resolved immediately, and the context is not kept.
        mTitle = context.getString(id);
    }

    public void setTitle(CharSequence title) {
        mTitle = title;
    }
    
    public void setDesc(CharSequence desc, int gravity) {
        mDesc = desc;
        mDescGravity = gravity;
    }

    /**
     * Appends an image row whose tag holds id, which is how onClick finds its listener. With a
     * null listener the row gets no click handler, so its id plays no part in clicks.
     */
    public void addImage(Context context, int drawableResource, int id, OnClickListener onClickListener) {
        if (mCustomContent == null) {
            mCustomContent = new LinearLayout(context);
            mCustomContent.setOrientation(LinearLayout.VERTICAL);
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        View imageView = inflater.inflate(R.layout.dialog_image_view, mCustomContent, false);
        imageView.setTag(id);
        ImageView iv = imageView.findViewById(R.id.iv_dialog);
        iv.setImageResource(drawableResource);
        mCustomContent.addView(imageView);
        // The map is created only for the first row that has a listener.
        if (mCustomContentListeners == null && onClickListener != null) {
            mCustomContentListeners = new SparseArray<OnClickListener>(); 
        }
        if (onClickListener != null) {
            // The key is the id argument, which the row also carries as its tag; onClick reads it
            // back from the tag. SparseArray keeps one listener per key, so a later item with the
            // same id replaces the earlier listener.
            mCustomContentListeners.append(id, onClickListener);
            imageView.setOnClickListener(this);
        }
    }

    /**
     * Works like addImage but adds a text row coloured by colorResource; only clickable rows also
     * get min_touch_size as their minimum height.
     */
    public void addText(Context context, int resource, int colorResource, int id, OnClickListener onClickListener) {
        if (mCustomContent == null) {
            mCustomContent = new LinearLayout(context);
            mCustomContent.setOrientation(LinearLayout.VERTICAL);
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        View textView = inflater.inflate(R.layout.dialog_text_view, mCustomContent, false);
        textView.setTag(id);
        TextView tv = textView.findViewById(R.id.tv_dialog);
        tv.setText(resource);
        // The colour is resolved through the caller's context when the row is built, not when the
        // dialog is shown.
        tv.setTextColor(context.getResources().getColor(colorResource));
        mCustomContent.addView(textView);
        if (mCustomContentListeners == null && onClickListener != null) {
            mCustomContentListeners = new SparseArray<OnClickListener>(); 
        }
        if (onClickListener != null) {
            mCustomContentListeners.append(id, onClickListener);
            textView.setOnClickListener(this);
            
            int minRowHeight = (int) context.getResources().getDimension(R.dimen.min_touch_size);
            textView.setMinimumHeight(minRowHeight);
        }
    }
    
    /**
     * Sizes the list immediately, so the adapter must already hold its groups; groups added later
     * change the fixed height only if adjustListViewHeightBasedOnChildren is called again.
     */
    public void addExpandableList(Context context, BaseExpandableListAdapter baseExpandableListAdapter) {
        if (mCustomContent == null) {
            mCustomContent = new LinearLayout(context);
            mCustomContent.setOrientation(LinearLayout.VERTICAL);
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        View expandableListView = inflater.inflate(R.layout.dialog_expandable_list, mCustomContent, false);
        mCustomContent.addView(expandableListView);
        mExpandableListView = expandableListView.findViewById(R.id.elv_detection_list);
        mExpandableListView.setAdapter(baseExpandableListAdapter);
        // With this dialog as the expand listener, expanding any group collapses all the others.
        mExpandableListView.setOnGroupExpandListener(this);
        adjustListViewHeightBasedOnChildren(baseExpandableListAdapter);
    }
    
    /**
     * The view is added as given, so it must not already have a parent.
     */
    public void addCustomView(Context context, View v){
        if (mCustomContent == null) {
            mCustomContent = new LinearLayout(context);
            mCustomContent.setOrientation(LinearLayout.VERTICAL);
        }           
        mCustomContent.addView(v);
    }

    /**
     * Works like addText but adds a checkbox row; onClick treats views with the id cb_dialog
     * specially and never dismisses for them.
     */
    public void addCheckbox(Context context, int resource, int colorResource, int id, OnClickListener onClickListener) {
        if (mCustomContent == null) {
            mCustomContent = new LinearLayout(context);
            mCustomContent.setOrientation(LinearLayout.VERTICAL);
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        View textView = inflater.inflate(R.layout.dialog_checkbox, mCustomContent, false);
        textView.setTag(id);
        CheckBox cb = textView.findViewById(R.id.cb_dialog);
        cb.setText(resource);
        cb.setTextColor(context.getResources().getColor(colorResource));
        // setPadding takes pixels, so the checkbox text moves 20 pixels further right than the
        // layout's own padding.
        int leftPaddingOffset = 20;
        cb.setPadding(cb.getPaddingLeft() + leftPaddingOffset, cb.getPaddingTop(), cb.getPaddingRight(), cb.getPaddingBottom());
        mCustomContent.addView(textView);
        if (mCustomContentListeners == null && onClickListener != null) {
            mCustomContentListeners = new SparseArray<OnClickListener>(); 
        }
        if (onClickListener != null) {
            mCustomContentListeners.append(id, onClickListener);
            textView.setOnClickListener(this);
        }
    }

    /**
     * Builds a new view on each call, replacing the stored one. A call after the view is created
     * changes only the field, and the container that is showing keeps its earlier button.
     */
    public void setPositiveButton(Context context, CharSequence text, int resIcon, int positiveTextColor, OnClickListener onClickListener) {
        if (onClickListener != null) {
            mPositiveBtnClickListener = onClickListener;
        }
        mPositiveBtn = buildBtnView(context, text, resIcon);
        mPositiveTextColor = positiveTextColor;
    }

    /**
     * Needs a stored positive button view. Because that same view is the one attached to the
     * layout, the new label also shows on a visible dialog.
     */
    public void setPositiveBtnText(final int btnText) {
        ((TextView) mPositiveBtn.findViewById(R.id.btn_text)).setText(btnText);
    }
    
    public void setNegativeButton(Context context, CharSequence text, int resIcon, OnClickListener onClickListener) {
        if (onClickListener != null) {
            mNegativeBtnClickListener = onClickListener;
        }
        mNegativeBtn = buildBtnView(context, text, resIcon);
    }
    
    public void setMiddleButton(Context context, CharSequence text, int resIcon, OnClickListener onClickListener) {
        if (onClickListener != null) {
            mMiddleBtnClickListener = onClickListener;
        }
        mMiddleBtn = buildBtnView(context, text, resIcon);
    }

    /**
     * Inflates dialog_btn without a parent. With text, a given icon sits left of the text. With no
     * text but an icon, only the icon image shows and the text view is hidden. With neither, the
     * view is returned as inflated.
     */
    private View buildBtnView(Context context, CharSequence text, int resIcon) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View btn = inflater.inflate(R.layout.dialog_btn, null, false);
        if (!TextUtils.isEmpty(text)) {
            TextView tvBtn = btn.findViewById(R.id.btn_text);
            tvBtn.setText(text);
            if (resIcon != BrariliaDialog.NO_RESOURCE) {
                // The four arguments are left, top, right and bottom, and 0 means no drawable on
                // that side.
                tvBtn.setCompoundDrawablesWithIntrinsicBounds(resIcon, 0, 0, 0);
            }
        } else if (resIcon != BrariliaDialog.NO_RESOURCE) {
            ImageView iconBtn = btn.findViewById(R.id.btn_icon);
            iconBtn.setImageResource(resIcon);
            iconBtn.setVisibility(View.VISIBLE);
            btn.findViewById(R.id.btn_text).setVisibility(View.GONE);
        }
        return btn;
    }
    
    public void displayContentDivider(boolean display) {
        mDisplayContentDivider = display;
    }
    
    public void setOnDismissListener(OnDismissListener onDismissListener) {
        mOnDismissListener = onDismissListener;
    }
    
    @Override
    public void onClick(View v) {
        // Button clicks run their own listener and then dismiss. A click on custom content whose
        // tag (the id it was added with) is in the listener map runs that listener once and keeps
        // the dialog open. A cb_dialog click never dismisses.
        int key = v.getTag() instanceof Integer ? (Integer) v.getTag() : v.getId();
        // dismissDialog turns false only for cb_dialog. The last branch below chooses between
        // running a row listener and dismissing the dialog.
        boolean dismissDialog = true;
        if (v.getId() == R.id.btn_positive) {
            if (mPositiveBtnClickListener != null) {
                mPositiveBtnClickListener.onClick(v);
            }
        } 
        else if (v.getId() == R.id.btn_negative) {
            if (mNegativeBtnClickListener != null) {
                mNegativeBtnClickListener.onClick(v);
            }
        } 
        else if (v.getId() == R.id.btn_middle) {
            if (mMiddleBtnClickListener != null) {
                mMiddleBtnClickListener.onClick(v);
            }
        } else if (v.getId() == R.id.cb_dialog) {
            dismissDialog = false;
            if (mCustomContentListeners != null) {
                OnClickListener viewClickListener = mCustomContentListeners.get(key, null);
                if (viewClickListener != null) {
                    viewClickListener.onClick(v);
                }
            } 
        }
        // For a button container the key is its view id, so the lookup usually misses and the
        // dialog is dismissed after the button listener runs. Example: a text row added with id 5
        // and a listener has key 5, which is found, so its listener runs and the dialog stays
        // open.
        if (v.getId() != R.id.cb_dialog && mCustomContentListeners != null && mCustomContentListeners.indexOfKey(key) >= 0) {
            OnClickListener viewClickListener = mCustomContentListeners.get(key, null);
            if (viewClickListener != null) {
                viewClickListener.onClick(v);
            }
        } else {
            if (dismissDialog) {
                dismiss();
            }
        }
    }

    /**
     * Needs an expandable list to have been added; the expanding path also calls onGroupExpand, so
     * at most one group stays open.
     */
    public void onGroupClick(int groupPosition) {
        if (mExpandableListView.isGroupExpanded(groupPosition)) {
            mExpandableListView.collapseGroup(groupPosition);
        } else {
            mExpandableListView.expandGroup(groupPosition);
            onGroupExpand(groupPosition);
        }
    }

    /**
     * After any group expands, every other group is collapsed; collapsing a group that is already
     * collapsed has no effect.
     */
    @Override
    public void onGroupExpand(int groupPosition) {
        if (mExpandableListView != null) {
            for (int i = 0; i < mExpandableListView.getExpandableListAdapter().getGroupCount(); i++) {
                if (i != groupPosition) {
                    mExpandableListView.collapseGroup(i);
                }
            }
        }
    }
    
    /**
     * Every setter writes straight into one BrariliaDialog instance. create() and show() return that
     * same instance, so one builder yields one dialog.
     */
    public static class Builder {
        /**
         * Created together with the builder; all setters change this object before show, and
         * onCreate reads its flags at that point.
         */
        private final BrariliaDialog mDialog = new BrariliaDialog();
        /**
         * The activity resolves strings, colours and drawables and inflates every row and button
         * the builder adds.
         */
        private Context mContext;
        
        public Builder(FragmentActivity context){
            mContext = context;
        }
        
        public Builder setCancelable(boolean cancelable){
            mDialog.setCancelable(cancelable);
            return this;
        }

        public Builder setDimBehind(boolean dimBehind) {
            mDialog.setDimBehind(dimBehind);
            return this;
        }
        
        public Builder setTitle(int res){
            return setTitle(mContext.getString(res));
        }
        
        public Builder setTitle(CharSequence text){
            mDialog.setTitle(text);
            return this;
        }
        
        public Builder setIcon(int res){
            // The drawable is resolved through the activity's resources at build time.
            return setIcon(mContext.getResources().getDrawable(res));
        }
        
        public Builder setIcon(Drawable drawable) {
            mDialog.setIcon(drawable);
            return this;
        }
        
        public Builder setDesc(int desc){
            return setDesc(mContext.getString(desc));
        }
        
        public Builder setDesc(int desc, int gravity) {
            return setDesc(mContext.getString(desc), gravity);
        }

        public Builder setDesc(CharSequence text){
            return setDesc(text, DEFAULT_DESC_GRAVITY);
        }
        
        public Builder setDesc(CharSequence text, int gravity) {
            mDialog.setDesc(text, gravity);
            return this;
        }
        
        public Builder addImage(int drawableRes) {
            // An id of 0 and a null listener give a row that does not respond to clicks.
            return addImage(drawableRes, 0, null);
        }
        
        public Builder addImage(int drawableRes, int id, OnClickListener onClickListener) {
            mDialog.addImage(mContext, drawableRes, id, onClickListener);
            return this;
        }
        
        public Builder addText(int resource) {
            return addText(resource, R.color.dialog_desc_text);
        }
        
        public Builder addText(int resource, int colorResource) {
            return addText(resource, colorResource, 0, null);
            
        }
        
        public Builder addText(int resource, int colorResource, int id, OnClickListener onClickListener) {
            mDialog.addText(mContext, resource, colorResource, id, onClickListener);
            return this;
        }
        
        public Builder addCheckbox(int resource) {
            return addCheckbox(resource, R.color.dialog_desc_text, 0, null);
        }
        
        public Builder addCheckbox(int resource, int colorResource) {
            return addCheckbox(resource, colorResource, 0, null);
        }
        
        public Builder addCheckbox(int resource, OnClickListener onClickListener) {
            return addCheckbox(resource, R.color.dialog_desc_text, 0, onClickListener);
        }
        
        public Builder addCheckbox(int resource, int colorResource, int id, OnClickListener onClickListener) {
            mDialog.addCheckbox(mContext, resource, colorResource, id, onClickListener);
            return this;
        }
        
        public Builder setPositiveButton(){
            return setPositiveButton(R.string.OK);
        }
        
        public Builder setPositiveButton(int res){
            return setPositiveButton(res, null);
        }
        
        public Builder setPositiveButton(int res, OnClickListener onClickListener){
            // NO_RESOURCE for both the icon and the colour gives a text-only button that follows
            // the default colour rule in setButtons.
            return setPositiveButton(mContext.getString(res), NO_RESOURCE, NO_RESOURCE, onClickListener);
        }
        
        public Builder setPositiveButton(CharSequence text, OnClickListener onClickListener, int positiveTextColor) {
            return setPositiveButton(text, NO_RESOURCE, positiveTextColor, onClickListener);
        }

        public Builder setPositiveButton(int res, int resIcon, OnClickListener onClickListener){
            return setPositiveButton(mContext.getString(res), resIcon, NO_RESOURCE, onClickListener);
        }
        
        public Builder setPositiveButton(CharSequence text, int resIcon, OnClickListener onClickListener){
            return setPositiveButton(text, resIcon, NO_RESOURCE, onClickListener);
        }
        
        public Builder setPositiveButton(CharSequence text, int resIcon, int positiveTextColor, OnClickListener onClickListener) {
            mDialog.setPositiveButton(mContext, text, resIcon, positiveTextColor, onClickListener);
            return this;
        }
        
        public Builder setNegativeButton(){
            return setNegativeButton(R.string.Cancel);
        }
        
        public Builder setNegativeButton(int res){
            return setNegativeButton(res, null);
        }
        
        public Builder setNegativeButton(int res, OnClickListener onClickListener){
            return setNegativeButton(mContext.getString(res), NO_RESOURCE, onClickListener);
        }
        
        public Builder setNegativeButton(int res, int resIcon, OnClickListener onClickListener){
            return setNegativeButton(mContext.getString(res), resIcon, onClickListener);
        }
        
        public Builder setNegativeButton(CharSequence text, int resIcon, OnClickListener onClickListener){
            mDialog.setNegativeButton(mContext, text, resIcon, onClickListener);
            return this;
        }
        
        public Builder setMiddleButton(int res){
            return setMiddleButton(res, null);
        }
        
        public Builder setMiddleButton(int res, OnClickListener onClickListener){
            return setMiddleButton(mContext.getString(res), NO_RESOURCE, onClickListener);
        }
        
        public Builder setMiddleButton(int res, int resIcon, OnClickListener onClickListener){
            return setMiddleButton(mContext.getString(res), resIcon, onClickListener);
        }
        
        public Builder setMiddleButton(CharSequence text, int resIcon, OnClickListener onClickListener){
            mDialog.setMiddleButton(mContext, text, resIcon, onClickListener);
            return this;
        }
        
        public Builder addExpandableList(BaseExpandableListAdapter baseExpandableListAdapter) {
            mDialog.addExpandableList(mContext, baseExpandableListAdapter);
            return this;
        }
        
        public Builder addCustomView(View v){
            mDialog.addCustomView(mContext, v);
            return this;
        }

        public Builder displayContentDivider(boolean display) {
            mDialog.displayContentDivider(display);
            return this;
        }
        
        public Builder setOnDismissListener(OnDismissListener onDismissListener) {
            mDialog.setOnDismissListener(onDismissListener);
            return this;
        }
        
        public Builder setNoButtons(boolean value) {
            // Writes the field directly because the dialog has no setter for it; initializeUI
            // reads it.
            mDialog.mNoButtons = value;
            return this;
        }

        public BrariliaDialog create() {
            // Returns the dialog without showing it, and repeated calls return the same object.
            return mDialog;
        }
        
        public BrariliaDialog show(FragmentManager fragmentManager) {
            // Shows the dialog under the shared fragment tag and returns the same instance.
            mDialog.show(fragmentManager);
            return mDialog;
        }
    }

}
