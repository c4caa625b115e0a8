/*
 * Contract for one entry in a CycleBulletinBoard; RotateRunnable calls fillView on the recycled
 * row when that row is to show the entry.
 */
package com.velnotix.neighborhood.ui.view;

import android.widget.TextView;

/**
 * One entry of a CycleBulletinBoard: writes itself into the row that shows it.
 */
public interface BulletinContent {
    void fillView(TextView view);
}
