/*
 * Drives one CycleBulletinBoard by reading its bulletinBoardContent, displayQuantity, itemHeight
 * and currentIndex and calling advanceIndex. Each run reposts itself, so a single post keeps the
 * rotation going until the guard stops it.
 */
package com.velnotix.neighborhood.ui.view;

import android.view.View;
import android.widget.TextView;

/**
 * One rotation step of a CycleBulletinBoard: every row slides up by one row, the row that left the
 * top moves below the last one and shows the next entry, then the step repeats after 2 s.
 */
class RotateRunnable implements Runnable {
    private final CycleBulletinBoard board;

    RotateRunnable(CycleBulletinBoard board) {
        this.board = board;
    }

    @Override
    public void run() {
        BulletinContent[] content = board.bulletinBoardContent;
        // Returns without reposting, so the rotation stops when every entry already fits; for
        // example, 3 entries with displayQuantity 3.
        if (content == null || content.length <= board.displayQuantity) {
            return;
        }
        View leaving = null;
        for (int i = 0; i < board.getChildCount(); i++) {
            View child = board.getChildAt(i);
            // A row whose offset is under half a row height counts as the top row leaving the
            // board; if several qualify, the last child checked wins.
            if (child.getTranslationY() < board.itemHeight / 2f) {
                leaving = child;
            }
            child.animate().translationYBy(-board.itemHeight).setDuration(500).start();
        }
        final View recycled = leaving;
        // Delayed by 500 ms, the same as the slide duration, so the recycled row moves only after
        // its slide ends.
        board.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips the step if no row was found or the row was removed from the board during
                // the delay.
                if (recycled != null && recycled.getParent() == board) {
                    board.advanceIndex();
                    recycled.animate().cancel();
                    // Placed one row below the last visible one; for example, displayQuantity 3
                    // and itemHeight 40 give 120.
                    recycled.setTranslationY(board.displayQuantity * board.itemHeight);
                    board.bulletinBoardContent[board.currentIndex].fillView((TextView) recycled);
                }
            }
        }, 500);
        // Posted every 2000 ms. Each slide takes 500 ms, so the rows rest for about 1.5 s between
        // slides.
        board.postDelayed(this, 2000);
    }
}
