/*
 * Checks that starting SettingsActivity overwrites the Tag Manager data layer's debug and flavor
 * values and that the screen keeps the container opened for the app's tag_manager_id. The screen's
 * private mTagManager field is compared by identity with what the shared TagManager's
 * openContainer returns.
 */
package it.elsavio.ecommerce.eprice.tagmanager;

import android.app.Activity;

import com.google.tagmanager.DataLayer;
import com.google.tagmanager.TagManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import it.elsavio.ecommerce.eprice.R;
import it.elsavio.ecommerce.eprice.SettingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class TagManagerActivityTest {

    @Test
    public void baseActivityStartPushesFlagsAndGetsTheAppsContainer() {
        TagManager tagManager = TagManager.getInstance(RuntimeEnvironment.getApplication());
        DataLayer dataLayer = tagManager.getDataLayer();
        // Pushed opposite to the expected values, so the later assertions pass only if the
        // screen's setup wrote them again.
        dataLayer.push("debug", true);
        dataLayer.push("flavor", "dev");

        Activity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        assertEquals(false, dataLayer.get("debug"));
        assertEquals("prod", dataLayer.get("flavor"));
        // assertSame expects openContainer to hand back the very object the screen already holds.
        assertSame(tagManager.openContainer(screen.getString(R.string.tag_manager_id)), ReflectionHelpers.getField(screen, "mTagManager"));
    }
}
