/*
 * Verifies that a brush chosen from the pen's preset popup applies to the open drawing page and is
 * also used by a DrawingActivity opened later. openDrawingPage builds a set-up page from a plain
 * intent, and brush reads the brush from that page's DrawingFragment view. Sizes and colours are
 * compared with the core module's dimension and colour resources.
 */
package com.rentevio.smartclass.student.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.GridLayout;

import com.rentevio.drawing.brush.Brush;
import com.rentevio.smartclass.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrushPresetTest {
    private static DrawingActivity openDrawingPage() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, DrawingActivity.class);
        return Robolectric.buildActivity(DrawingActivity.class, intent).setup().get();
    }

    private static Brush brush(DrawingActivity page) {
        DrawingFragment fragment = (DrawingFragment) page.getSupportFragmentManager()
                .findFragmentById(com.rentevio.smartclass.student.R.id.drawingFragment);
        return fragment.drawingView.getBrush();
    }

    @Test
    public void chosenPresetIsKeptForTheNextDrawingPage() {
        DrawingActivity page = openDrawingPage();
        Resources res = page.getResources();
        // The default brush is the small size in preset colour 1; sizes are compared with zero
        // tolerance.
        assertEquals(res.getDimensionPixelSize(R.dimen.brush_small_size), brush(page).getSize(), 0);
        assertEquals(res.getColor(R.color.brush_preset_color_1), brush(page).getColor());

        // The active pen opens the presets; the cell in row 2, column 3 is colour 2 in the large size.
        page.findViewById(com.rentevio.smartclass.student.R.id.pen).performClick();
        ShadowWindowManagerImpl windows = Shadow.extract(page.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = windows.getViews();
        // The preset popup is taken as the last window added after the click.
        View popup = views.get(views.size() - 1);
        GridLayout presets = popup.findViewById(R.id.gridLayout);
        // Index 5 is the sixth cell; in a grid of three columns, this is the second row, third
        // column.
        presets.getChildAt(5).performClick();
        // Choosing a preset also dismisses the popup window.
        assertFalse(windows.getViews().contains(popup));

        int large = res.getDimensionPixelSize(R.dimen.brush_large_size);
        int color2 = res.getColor(R.color.brush_preset_color_2);
        assertEquals(large, brush(page).getSize(), 0);
        assertEquals(color2, brush(page).getColor());
        // A freshly built page must start with the chosen preset, so the choice outlives the page
        // it was made on.
        Brush next = brush(openDrawingPage());
        assertEquals(large, next.getSize(), 0);
        assertEquals(color2, next.getColor());
    }
}
