package it.elsavio.ecommerce.eprice.tagmanager;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.tagmanager.Container;
import com.google.tagmanager.DataLayer;
import com.google.tagmanager.TagManager;

import it.elsavio.ecommerce.eprice.App;
import it.elsavio.ecommerce.eprice.utils.Log;

/**
 * Subclasses that call super.onCreate get mTagManager set, the flags pushed and a refresh started
 * before their own code runs.
 */
public class TagManagerActivity extends AppCompatActivity {
    protected Container mTagManager;

    // Data layer keys of the flags.
    private static final String DEBUG = "debug";
    private static final String FLAVOR = "flavor";

    /**
     * Get the TagManagerContainer instance from the App.class.
     */
    private static Container getTagManagerContainer(final Activity context) {
        // Get a reference to the App instance.
        App app = (App) context.getApplication();

        // The cast above throws ClassCastException unless the application class is App.
        return app.getContainer();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Tag manager
        mTagManager = getTagManagerContainer(this);

        DataLayer mDataLayer = TagManager.getInstance(this).getDataLayer();

        // Push the local values of the flags.
        mDataLayer.push(DEBUG, false);
        // The flags are pushed on every onCreate, so before the refresh the data layer always
        // holds debug=false and flavor=prod.
        mDataLayer.push(FLAVOR, "prod");

        // Check variables.
        Boolean debugV = (Boolean) mDataLayer.get(DEBUG);
        String flavorV = (String) mDataLayer.get(FLAVOR);
        Log.i("TagManagerActivity", "Debug local var: false Remote Debug: " + debugV.toString());
        Log.i("TagManagerActivity", "flavor local var: prod Remote flavor: " + flavorV);

        // Force the refresh of the container so that we
        // always get the most up-to-date values.
        mTagManager.refresh();
    }
}
