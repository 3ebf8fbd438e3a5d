/*
 * Checks the popup's page indicators across a rebuild. PageIndex shows "current/total" in its
 * label, and RadioLight shows one image per light, with only the selected one on. Each is filled
 * with add calls, given a selection, then cleared and filled again, so the tests check that a
 * rebuild leaves no count or selection from the previous build behind.
 */
package com.obtetra.customviews;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;
import app.alerts.transfer.DrawableIds;
import app.alerts.transfer.IdIds;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The popup's page indicators, rebuilt as PopupActivity does after an alert is removed. */
@RunWith(RobolectricTestRunner.class)
public class PopupIndicatorsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void thePageIndexCountsThePagesOfTheLastBuild() {
        // Both views are built with no attributes, the same way code would create them without a
        // layout.
        PageIndex index = new PageIndex(context, null);
        for (int i = 0; i < 3; i++) {
            index.addPage();
        }
        // The page number is shown as given: 2 out of 3 pages reads "2/3".
        index.setPage(2);
        TextView label = index.findViewById(IdIds.txt_page_index);
        assertEquals("2/3", label.getText().toString());

        // After clearPages and two more pages the label reads "1/2", with no setPage call. The
        // count restarts from the new build and the current page returns to 1.
        index.clearPages();
        index.addPage();
        index.addPage();
        assertEquals("1/2", label.getText().toString());
    }

    @Test
    public void theSelectedLightIsOnAndTheOthersOff() {
        RadioLight lights = new RadioLight(context, null);
        for (int i = 0; i < 3; i++) {
            lights.addLight();
        }
        // Lights are counted from zero, so selecting 2 switches on the third of three lights.
        lights.setSelectedLight(2);
        assertEquals(DrawableIds.radio_light_off, drawableOf(lights, 0));
        assertEquals(DrawableIds.radio_light_off, drawableOf(lights, 1));
        assertEquals(DrawableIds.radio_light_on, drawableOf(lights, 2));
    }

    @Test
    public void lightsBuiltAgainAfterALaterSelectionShowOnlyTheNewOne() {
        RadioLight lights = new RadioLight(context, null);
        for (int i = 0; i < 3; i++) {
            lights.addLight();
        }
        lights.setSelectedLight(2);
        // The old selection of 2 must not linger: after the rebuild only light 1 is on and light 2
        // is off again.
        lights.clearLights();
        for (int i = 0; i < 3; i++) {
            lights.addLight();
        }
        lights.setSelectedLight(1);
        assertEquals(DrawableIds.radio_light_off, drawableOf(lights, 0));
        assertEquals(DrawableIds.radio_light_on, drawableOf(lights, 1));
        assertEquals(DrawableIds.radio_light_off, drawableOf(lights, 2));
    }

    private static int drawableOf(RadioLight lights, int index) {
        // The drawable is identified by the resource id it was loaded from, which assumes every
        // child of RadioLight is an ImageView.
        return shadowOf(((ImageView) lights.getChildAt(index)).getDrawable()).getCreatedFromResId();
    }
}
