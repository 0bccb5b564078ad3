/*
 * Binds the views of ShootActivity's layout to the activity's fields and later clears them,
 * following ButterKnife's Unbinder contract. A constructor looks up each of the 24 views by
 * resource id under a root view, casts it to the field's declared type and writes it straight into
 * the activity, so those fields must be reachable from this package. unbind() reverses this by
 * nulling every field and works once per binding object.
 */
package com.mineTro.vrcameraphone.shoot;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsatra.sdk.ui.player.capture.CapturePlayerView;
import com.google.android.material.tabs.TabLayout;
import com.mineTro.vrcameraphone.R;
import com.mineTro.vrcameraphone.theta.view.MJpegView;

public class ShootActivity_ViewBinding implements Unbinder {
  /**
   * Activity whose fields are filled in; unbind() sets it to null, which is what makes a second
   * unbind() fail.
   */
  private ShootActivity target;

  /**
   * Uses the window's decor view as the search root, so ids are found anywhere in the activity
   * window; the content view must already be set, or the required lookups below fail.
   */
  public ShootActivity_ViewBinding(ShootActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Every lookup is required: a missing id or a view of another type makes
   * Utils.findRequiredViewAsType throw an IllegalStateException whose message includes the quoted
   * field description, so the layout must hold all 24 ids.
   */
  public ShootActivity_ViewBinding(ShootActivity target, View source) {
    this.target = target;

    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'tabLayout'", TabLayout.class);
    target.progressBarCircle = Utils.findRequiredViewAsType(source, R.id.progressBarCircle, "field 'progressBarCircle'", ImageView.class);
    target.shootEffect = Utils.findRequiredViewAsType(source, R.id.shootEffect, "field 'shootEffect'", ImageView.class);
    target.goGallery = Utils.findRequiredViewAsType(source, R.id.goGallery, "field 'goGallery'", ImageView.class);
    target.tutorialButton = Utils.findRequiredViewAsType(source, R.id.tutorialButton, "field 'tutorialButton'", ImageButton.class);
    target.shootHintText = Utils.findRequiredViewAsType(source, R.id.shootHintText, "field 'shootHintText'", TextView.class);
    // Ids and field names differ in places (R.id.shoot fills shootButton, R.id.tabs fills
    // tabLayout, R.id.live_view fills mJpegView), so trace views back to the layout by id.
    target.shootButton = Utils.findRequiredViewAsType(source, R.id.shoot, "field 'shootButton'", TextView.class);
    target.hdrButton = Utils.findRequiredViewAsType(source, R.id.hdrButton, "field 'hdrButton'", TextView.class);
    target.lensListMenu = Utils.findRequiredViewAsType(source, R.id.lensListMenu, "field 'lensListMenu'", TextView.class);
    target.tvTorras = Utils.findRequiredViewAsType(source, R.id.torras, "field 'tvTorras'", TextView.class);
    target.tvMercury = Utils.findRequiredViewAsType(source, R.id.mercury, "field 'tvMercury'", TextView.class);
    target.tvCountDown = Utils.findRequiredViewAsType(source, R.id.countDown, "field 'tvCountDown'", TextView.class);
    target.tvCountDownButton = Utils.findRequiredViewAsType(source, R.id.countDownButton, "field 'tvCountDownButton'", TextView.class);
    target.tvCompassIndicator = Utils.findRequiredViewAsType(source, R.id.compassIndicator, "field 'tvCompassIndicator'", TextView.class);
    target.bottomLayout = Utils.findRequiredViewAsType(source, R.id.bottomLayout, "field 'bottomLayout'", LinearLayout.class);
    target.lensBox = Utils.findRequiredViewAsType(source, R.id.lensBox, "field 'lensBox'", LinearLayout.class);
    target.mRelativeLayout = Utils.findRequiredViewAsType(source, R.id.dmdShooterContainer, "field 'mRelativeLayout'", RelativeLayout.class);
    target.connectingLayout = Utils.findRequiredViewAsType(source, R.id.connectingLayout, "field 'connectingLayout'", RelativeLayout.class);
    target.thetaLayout = Utils.findRequiredViewAsType(source, R.id.thetaLayout, "field 'thetaLayout'", RelativeLayout.class);
    target.instaLayout = Utils.findRequiredViewAsType(source, R.id.instaLayout, "field 'instaLayout'", RelativeLayout.class);
    target.panonoRootLayout = Utils.findRequiredViewAsType(source, R.id.panonoRootLayout, "field 'panonoRootLayout'", RelativeLayout.class);
    target.shootLayout = Utils.findRequiredViewAsType(source, R.id.shootLayout, "field 'shootLayout'", RelativeLayout.class);
    // The last two are custom view types, so the layout entries at these ids must be MJpegView and
    // CapturePlayerView instances for the cast to pass.
    target.mJpegView = Utils.findRequiredViewAsType(source, R.id.live_view, "field 'mJpegView'", MJpegView.class);
    target.previewPlayer = Utils.findRequiredViewAsType(source, R.id.preview_player, "field 'previewPlayer'", CapturePlayerView.class);
  }

  @Override
  public void unbind() {
    ShootActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields means a repeated call hits the check above rather than
    // nulling again.
    this.target = null;

    // After this, any code in the activity that reads these fields gets null.
    target.tabLayout = null;
    target.progressBarCircle = null;
    target.shootEffect = null;
    target.goGallery = null;
    target.tutorialButton = null;
    target.shootHintText = null;
    target.shootButton = null;
    target.hdrButton = null;
    target.lensListMenu = null;
    target.tvTorras = null;
    target.tvMercury = null;
    target.tvCountDown = null;
    target.tvCountDownButton = null;
    target.tvCompassIndicator = null;
    target.bottomLayout = null;
    target.lensBox = null;
    target.mRelativeLayout = null;
    target.connectingLayout = null;
    target.thetaLayout = null;
    target.instaLayout = null;
    target.panonoRootLayout = null;
    target.shootLayout = null;
    target.mJpegView = null;
    target.previewPlayer = null;
  }
}
