/*
 * When the drawer animator finishes, this shows the top drawer section and hides the return
 * section if isRoot is true, or does the reverse if it is false. It then applies the two target
 * heights and requests layout on both sections.
 */
package it.elsavio.ecommerce.eprice.webview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class DrawerAnimationListener extends AnimatorListenerAdapter {

    final boolean isRoot;
    final int drawerTopHeight;
    final int drawerReturnHeight;
    final WebViewActivity webViewActivity;

    DrawerAnimationListener(WebViewActivity webViewActivity, boolean isRoot, int drawerTopHeight, int drawerReturnHeight) {

        this.webViewActivity = webViewActivity;
        this.isRoot = isRoot;
        this.drawerTopHeight = drawerTopHeight;
        this.drawerReturnHeight = drawerReturnHeight;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        webViewActivity.drawerTop.setVisibility(isRoot ? View.VISIBLE : View.GONE);
        webViewActivity.drawerReturn.setVisibility(isRoot ? View.GONE : View.VISIBLE);
        webViewActivity.drawerTop.getLayoutParams().height = drawerTopHeight;
        webViewActivity.drawerTop.requestLayout();
        webViewActivity.drawerReturn.getLayoutParams().height = drawerReturnHeight;
        webViewActivity.drawerReturn.requestLayout();
        // Detaches every listener from the shared drawer animator, this one included, so the end
        // handler runs for just the animation it was added to.
        webViewActivity.drawerAnimator.removeAllListeners();
    }
}
