package it.elsavio.ecommerce.eprice.tagmanager;

import android.app.Activity;

import com.google.tagmanager.Container;
import com.google.tagmanager.DataLayer;
import com.google.tagmanager.TagManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.elsavio.ecommerce.eprice.App;
import it.elsavio.ecommerce.eprice.R;
import it.elsavio.ecommerce.eprice.SettingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TagManagerActivityTest {

    @Test
    public void baseActivityStartPushesFlagsAndRefreshesContainer() throws InterruptedException {
        DataLayer dataLayer = TagManager.getInstance(RuntimeEnvironment.getApplication()).getDataLayer();
        dataLayer.push("debug", true);
        dataLayer.push("flavor", "dev");
        long before = System.currentTimeMillis();
        Thread.sleep(2);

        Activity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        assertEquals(false, dataLayer.get("debug"));
        assertEquals("prod", dataLayer.get("flavor"));
        Container container = ((App) screen.getApplication()).getContainer();
        assertEquals(screen.getString(R.string.tag_manager_id), container.getContainerId());
        assertTrue(container.getLastRefreshTime() > before);
    }
}
