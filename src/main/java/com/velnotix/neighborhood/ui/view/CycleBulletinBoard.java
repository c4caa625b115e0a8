/*
 * Shows a stack of BulletinContent rows as TextViews and, when there are more entries than visible
 * rows, posts rotateRunnable after 2000 ms. Height is measured as visible rows times itemHeight.
 * The setters only store values, so populateBoard must run after setBulletinBoardContent to build
 * the rows. Each populateBoard call cancels the pending runnable, rebuilds the rows and resets
 * currentIndex. advanceIndex steps currentIndex cyclically through the entries.
 */
package com.velnotix.neighborhood.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velnotix.neighborhood.R;

import android.support.v4.content.ContextCompat;

/**
 * Cycling bulletin board.
 * <p/>
 * This View takes two attributes: the height of each item, and
 * how many items display by default (while cycling, one extra item is added to the board).
 */
public class CycleBulletinBoard extends FrameLayout {
    /**
     * Number of visible rows; populateBoard builds one more than this, which sits below the
     * measured height.
     */
    int displayQuantity = 3;

    /**
     * Pixel height of a row, used both for measuring and for each row's vertical offset.
     */
    int itemHeight;


    /**
     * When this is null or empty, no rows are built, but the measured height still reserves
     * displayQuantity rows.
     */
    volatile BulletinContent[] bulletinBoardContent;

    /**
     * Index of the next entry to bring in; populateBoard starts it at displayQuantity.
     */
    int currentIndex;

    public CycleBulletinBoard(Context context) {
        super(context);
        // Without attributes, the resource dimension is used and displayQuantity keeps its default
        // of 3.
        itemHeight = context.getResources().getDimensionPixelSize(R.dimen.cycle_bulletin_board_item_height);
    }

    public CycleBulletinBoard(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs);
    }

    public CycleBulletinBoard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CycleBulletinBoard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        loadAttributes(context, attrs);
    }


    private void loadAttributes(Context context, AttributeSet attrs){
        TypedArray attributes =
                context.obtainStyledAttributes(attrs, R.styleable.CycleBulletinBoard);
        // index 1: display quantity, index 0: item height
        displayQuantity = attributes.getInt(1, 3);
        // The resource dimension is the fallback when the attribute is absent.
        itemHeight = attributes.getDimensionPixelSize(0,
                        context.getResources().getDimensionPixelSize(R.dimen.cycle_bulletin_board_item_height));
        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // With displayQuantity 3 and itemHeight 40, two entries give 80, while five entries or
        // none give 120.
        int itemQuantity = bulletinBoardContent==null||bulletinBoardContent.length==0?displayQuantity:
                    Math.min(displayQuantity, bulletinBoardContent.length);

        setMeasuredDimension(getMeasuredWidth(), itemQuantity*itemHeight);
    }

    public void populateBoard(){
        // Prevents repeated calls from stacking runnables or rows.
        removeCallbacks(rotateRunnable);
        removeAllViews();
        //fill view with bulletin board content
        if(bulletinBoardContent!=null){
            // With displayQuantity 3 and five entries, rows 0 to 3 sit at offsets 0, h, 2h and 3h,
            // and row 3 is hidden below the board.
            for(int i=0; i<Math.min(displayQuantity + 1, bulletinBoardContent.length); i++){
                TextView item = new TextView(getContext());
                item.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, itemHeight));
                item.setTextColor(ContextCompat.getColor(getContext(), R.color.app_text_highlight));
                item.setGravity(Gravity.CENTER);
                item.setTranslationY(i*itemHeight);
                bulletinBoardContent[i].fillView(item);
                addView(item);
            }

            // With exactly displayQuantity entries nothing rotates, and the board stays static.
            if(bulletinBoardContent.length>displayQuantity){
                currentIndex = displayQuantity;     //set to show next, the hidden bulletin;
                postDelayed(rotateRunnable, 2000);
            }
        }
    }

    /**
     * Does not rebuild or remeasure the rows; call populateBoard afterwards.
     */
    public void setDisplayQuantity(int displayQuantity) {
        this.displayQuantity = displayQuantity;
    }

    public void setItemHeight(int itemHeight) {
        this.itemHeight = itemHeight;
    }

    /**
     * Stores the array reference only; nothing changes on screen until populateBoard runs.
     */
    public void setBulletinBoardContent(BulletinContent[] bulletinBoardContent) {
        this.bulletinBoardContent = bulletinBoardContent;
    }


    /**
     * A single shared instance, so removeCallbacks in populateBoard can cancel the one posted
     * earlier.
     */
    private Runnable rotateRunnable = new RotateRunnable(this);


    final void advanceIndex(){
        // Wraps around: with five entries, currentIndex 4 becomes 0; null or empty content resets
        // it to 0.
        currentIndex = (bulletinBoardContent==null||bulletinBoardContent.length==0)?0:
                ++currentIndex % bulletinBoardContent.length;
    }

}
