// Stand-in for the Mapp (Appoxee) SDK's com.appoxee.push.PushData (the real SDK is not served by Maven Central).
package com.appoxee.push;

import android.content.Intent;

/** A push read from the extras of a push broadcast: "id", "title", "alert" (all strings). */
public class PushData {
    public final long id;
    public final String title;
    public final String alert;

    public PushData(Intent intent) {
        String id = intent.getStringExtra("id");
        this.id = id == null ? 0 : Long.parseLong(id);
        title = intent.getStringExtra("title");
        alert = intent.getStringExtra("alert");
    }
}
