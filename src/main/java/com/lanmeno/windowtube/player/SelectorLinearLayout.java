/*
 * LinearLayout that treats its children as selectable items: clicking a child marks it selected
 * and recolors its background tint, and for TextView children also its text color and typeface.
 * Selection state is kept per child index in selectedStates, so it follows position, not the view.
 * Children get click handling after inflation in onFinishInflate or when added through
 * addView(View). Both paths funnel into setSelection, which records the state, repaints the child
 * and, in SINGLE mode, clears the previous selection. The color setters repaint all children at
 * once.
 */
package com.lanmeno.windowtube.player;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

public class SelectorLinearLayout extends LinearLayout implements View.OnClickListener {

    private static final String TAG = "SelectorLinearLayout";

    /**
     * -1 means no background resource is set; updateChild then throws for a child that has no
     * background.
     */
    private int childBackgroundRes = -1;
    private int selectionColor = Color.DKGRAY;
    private int defaultColor = Color.LTGRAY;
    private int selectionTextColor = Color.WHITE;
    private int defaultTextColor = Color.BLACK;
    private SparseBooleanArray selectedStates;
    private OnSelectionChangedListener selectionListener;
    /**
     * Index of the child last passed to setSelection, whether it was selected or not; -1 until the
     * first call.
     */
    private int lastIndex = -1;

    /**
     * SINGLE keeps one child selected; MULTI lets clicks toggle each child independently.
     */
    private SelectionMode selectionMode = SelectionMode.SINGLE;

    public SelectorLinearLayout(Context context) {
        this(context, null);
    }

    public SelectorLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SelectorLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public SelectorLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {

        selectedStates = new SparseBooleanArray();
    }

    /**
     * Linear scan by equals, so the cost grows with the child count; returns -1 when the view is
     * not a child.
     */
    private int childIndexOf(View view) {
        for (int i = 0; i < getChildCount(); i++) {
            if (view.equals(getChildAt(i)))
                return i;

        }
        return -1;
    }

    private void initChild(View child, boolean isSelected) {
        Log.d(TAG, "onViewcountChanged: " + getChildCount());

        child.setOnClickListener(this);
        // Runs after super.addView has attached the child, so childIndexOf finds it and
        // setSelection passes its bounds check.
        setSelection(childIndexOf(child), isSelected);

    }

    public void setSelection(int index, boolean isSelected) {
        if (index >= getChildCount()) {
            throw new IndexOutOfBoundsException("No child view at indexOfChildView: " + index + ". Make sure the child view is fully added to the parent before using its index.");
        }

        selectedStates.put(index, isSelected);

        Log.d(TAG, "setSelection(): index = " + index + " | lastIndex " + lastIndex + " | isSelected = " + isSelected + " | Size = " + selectedStates.size());

        updateChild(index, isSelected);

        // In SINGLE mode the previous child is cleared when a different index is chosen, and the
        // listener hears only of such switches: nothing is reported while lastIndex is still -1 or
        // when the same index is set again. MULTI reports every call.
        if (selectionMode == SelectionMode.SINGLE && index != lastIndex && lastIndex >= 0) {
            selectedStates.put(lastIndex, false);
            updateChild(lastIndex, false);
            if (selectionListener != null)
                selectionListener.onSelectionChanged(index, isSelected);

        } else if (selectionMode == SelectionMode.MULTI) {
            if (selectionListener != null)
                selectionListener.onSelectionChanged(index, isSelected);

        }

        // Set even when isSelected is false, so after onFinishInflate marks every child
        // unselected, lastIndex holds the last child's index.
        lastIndex = index;
    }

    private void updateChild(int index, boolean selected) {
        View child = getChildAt(index);
        // A child without a background gets childBackgroundRes applied and is then repainted by
        // recursing once; with no resource set, this throws instead.
        if (child.getBackground() == null) {
            Log.d(TAG, "tintChildViewBySelection: NULL Bg " + index);
            if (childBackgroundRes != -1)
                child.setBackgroundResource(childBackgroundRes);
            else
                throw new Resources.NotFoundException("Child view at " + index + " has no background. Set using setChildViewBackgroundRes() before adding the view or add background tag in the child view xml.");

            updateChild(index, selected);
        } else {
            tintChildBackground(child, selected);
            tintChildText(child, selected);
        }
    }

    @Override
    public void addView(View child) {
        super.addView(child);
        // New children start unselected; the other addView overloads are not overridden and skip
        // this setup.
        initChild(child, false);
    }

    public int getChildViewBackgroundRes() {
        return childBackgroundRes;
    }

    public void setChildViewBackgroundRes(int childViewBackgroundRes) {
        this.childBackgroundRes = childViewBackgroundRes;
        // Reapplies the resource to every child while keeping each child's current selection tint.
        refreshBackgrounds();
    }

    public int getDefaultColor() {
        return defaultColor;
    }

    public void setDefaultColor(int defaultColor) {
        this.defaultColor = defaultColor;
        tintBackgrounds();

    }

    public int getDefaultTextColor() {
        return defaultTextColor;
    }

    public void setDefaultTextColor(int defaultTextColor) {
        this.defaultTextColor = defaultTextColor;
        tintTexts();
    }

    public int getSelectionColor() {
        return selectionColor;
    }

    public void setSelectionColor(int color) {
        this.selectionColor = color;
        tintBackgrounds();

    }

    public SelectionMode getSelectionMode() {
        return selectionMode;
    }

    public void setSelectionMode(SelectionMode selectionMode) {
        this.selectionMode = selectionMode;
    }

    public int getSelectionTextColor() {
        return selectionTextColor;
    }

    public void setSelectionTextColor(int selectionTextColor) {
        this.selectionTextColor = selectionTextColor;
        tintTexts();
    }

    @Override
    public void onClick(View view) {
        int index = childIndexOf(view);
        // SparseBooleanArray.get returns false for an index never stored.
        boolean currentState = selectedStates.get(index);
        // SINGLE always selects the clicked child; MULTI flips its current state.
        setSelection(index, (selectionMode == SelectionMode.SINGLE || !currentState));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        Log.d(TAG, "onFinishInflate: " + getChildCount());

        for (int j = 0; j < getChildCount(); j++) {
            View child = getChildAt(j);
            child.setOnClickListener(this);
            // In SINGLE mode each call also clears the previous child, which is already unselected
            // at this point.
            setSelection(j, false);
        }
    }

    private void refreshBackgrounds() {
        for (int j = 0; j < getChildCount(); j++) {
            View v = getChildAt(j);
            refreshChildBackground(v, selectedStates.get(j));
        }
    }

    private void refreshChildBackground(View child, boolean selected) {
        // Without a resource, the existing backgrounds are left as they are.
        if (childBackgroundRes == -1)
            return;

        Log.d(TAG, "refreshChildViewBg: new Background ");
        child.setBackgroundResource(childBackgroundRes);
        tintChildBackground(child, selected);
    }

    private void tintBackgrounds() {
        for (int j = 0; j < getChildCount(); j++) {
            View v = getChildAt(j);
            tintChildBackground(v, selectedStates.get(j));
        }
    }

    private void tintTexts() {
        for (int j = 0; j < getChildCount(); j++) {
            View v = getChildAt(j);
            tintChildText(v, selectedStates.get(j));
        }
    }

    private void tintChildBackground(View child, boolean selected) {
        int index = childIndexOf(child);

        // mutate gives this child's drawable its own state, so tinting one child does not recolor
        // other children sharing the same background resource.
        Drawable drawable = child.getBackground().mutate();
        if (selected) {
            // Below API 23 the drawable is wrapped by DrawableCompat before tinting.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                drawable = DrawableCompat.wrap(drawable);

            drawable.setTint(selectionColor);
            Log.d(TAG, "tintChildViewBackground: tinted " + index);
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                drawable = DrawableCompat.wrap(drawable);

            drawable.setTint(defaultColor);
            Log.d(TAG, "tintChildViewBackground: un-tinted " + index);
        }
    }

    private void tintChildText(View child, boolean selected) {
        int index = childIndexOf(child);

        if (selected) {
            // Non-TextView children keep only the background tint.
            if (!(child instanceof TextView))
                return;

            ((TextView) child).setTextColor(selectionTextColor);
            ((TextView) child).setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
            Log.d(TAG, "tintChildViewText: tinted " + index);
        } else {
            if (!(child instanceof TextView))
                return;

            ((TextView) child).setTextColor(defaultTextColor);
            ((TextView) child).setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            Log.d(TAG, "tintChildViewText: un-tinted " + index);
        }
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener onSelectionChangedListener) {
        this.selectionListener = onSelectionChangedListener;
    }

    /**
     * The enum is private, so only this class can name a mode; the mode starts as SINGLE.
     */
    private enum SelectionMode {SINGLE, MULTI}

    public interface OnSelectionChangedListener {
        void onSelectionChanged(int index, boolean selected);
    }
}
