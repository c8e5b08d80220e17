/*
 * Gives typed access to the views of the widget_status_2x1 layout, whose root is a LinearLayout
 * holding a refresh image, a status dot, progress bars and text views. Both inflate overloads
 * create the layout and forward to bind, and bind also accepts a tree inflated elsewhere. Every
 * path needs all fifteen looked-up ids to be present, or bind throws before any instance exists.
 * widgetRoot is not searched for by id but is the root view itself, so it and getRoot return the
 * same object.
 */
package com.seltevan.statuswidget.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.seltevan.statuswidget.R;

/**
 * Fields are final and assigned once by the private constructor, which only bind calls, so a
 * binding keeps the view objects it found at bind time.
 */
public final class WidgetStatus2x1Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView widgetBtnRefresh;

  @NonNull
  public final ProgressBar widgetCpuBar;

  @NonNull
  public final TextView widgetCpuText;

  @NonNull
  public final ProgressBar widgetGpuBar;

  @NonNull
  public final TextView widgetGpuText;

  @NonNull
  public final TextView widgetHostname;

  @NonNull
  public final ProgressBar widgetNetBar;

  @NonNull
  public final TextView widgetNetText;

  @NonNull
  public final ProgressBar widgetRamBar;

  @NonNull
  public final TextView widgetRamText;

  /**
   * Same object as rootView; bind fills it by casting the root, because findChildViewById never
   * matches the root view itself.
   */
  @NonNull
  public final LinearLayout widgetRoot;

  @NonNull
  public final ImageView widgetStatusDot;

  @NonNull
  public final TextView widgetSwapText;

  @NonNull
  public final TextView widgetUpdateBadge;

  @NonNull
  public final TextView widgetUpdatedTime;

  @NonNull
  public final TextView widgetUptime;

  private WidgetStatus2x1Binding(@NonNull LinearLayout rootView,
      @NonNull ImageView widgetBtnRefresh, @NonNull ProgressBar widgetCpuBar,
      @NonNull TextView widgetCpuText, @NonNull ProgressBar widgetGpuBar,
      @NonNull TextView widgetGpuText, @NonNull TextView widgetHostname,
      @NonNull ProgressBar widgetNetBar, @NonNull TextView widgetNetText,
      @NonNull ProgressBar widgetRamBar, @NonNull TextView widgetRamText,
      @NonNull LinearLayout widgetRoot, @NonNull ImageView widgetStatusDot,
      @NonNull TextView widgetSwapText, @NonNull TextView widgetUpdateBadge,
      @NonNull TextView widgetUpdatedTime, @NonNull TextView widgetUptime) {
    this.rootView = rootView;
    this.widgetBtnRefresh = widgetBtnRefresh;
    this.widgetCpuBar = widgetCpuBar;
    this.widgetCpuText = widgetCpuText;
    this.widgetGpuBar = widgetGpuBar;
    this.widgetGpuText = widgetGpuText;
    this.widgetHostname = widgetHostname;
    this.widgetNetBar = widgetNetBar;
    this.widgetNetText = widgetNetText;
    this.widgetRamBar = widgetRamBar;
    this.widgetRamText = widgetRamText;
    this.widgetRoot = widgetRoot;
    this.widgetStatusDot = widgetStatusDot;
    this.widgetSwapText = widgetSwapText;
    this.widgetUpdateBadge = widgetUpdateBadge;
    this.widgetUpdatedTime = widgetUpdatedTime;
    this.widgetUptime = widgetUptime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetStatus2x1Binding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching: the root gets no container layout params and stays detached
    // until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetStatus2x1Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that inflate returns the layout root, not the parent; attaching, if
    // requested, is done by the next step, which needs a non-null parent.
    View root = inflater.inflate(R.layout.widget_status_2x1, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetStatus2x1Binding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one is reported below.
    int id;
    // id is updated before each search, so on a null result the break carries out exactly the id
    // that failed; with several ids absent, the first in this order is the one reported, for
    // example widget_cpu_bar ahead of widget_hostname.
    missingId: {
      id = R.id.widget_btn_refresh;
      // findChildViewById looks only below rootView and returns null when no descendant has the
      // id.
      ImageView widgetBtnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (widgetBtnRefresh == null) {
        break missingId;
      }

      id = R.id.widget_cpu_bar;
      ProgressBar widgetCpuBar = ViewBindings.findChildViewById(rootView, id);
      if (widgetCpuBar == null) {
        break missingId;
      }

      id = R.id.widget_cpu_text;
      TextView widgetCpuText = ViewBindings.findChildViewById(rootView, id);
      if (widgetCpuText == null) {
        break missingId;
      }

      id = R.id.widget_gpu_bar;
      ProgressBar widgetGpuBar = ViewBindings.findChildViewById(rootView, id);
      if (widgetGpuBar == null) {
        break missingId;
      }

      id = R.id.widget_gpu_text;
      TextView widgetGpuText = ViewBindings.findChildViewById(rootView, id);
      if (widgetGpuText == null) {
        break missingId;
      }

      id = R.id.widget_hostname;
      TextView widgetHostname = ViewBindings.findChildViewById(rootView, id);
      if (widgetHostname == null) {
        break missingId;
      }

      id = R.id.widget_net_bar;
      ProgressBar widgetNetBar = ViewBindings.findChildViewById(rootView, id);
      if (widgetNetBar == null) {
        break missingId;
      }

      id = R.id.widget_net_text;
      TextView widgetNetText = ViewBindings.findChildViewById(rootView, id);
      if (widgetNetText == null) {
        break missingId;
      }

      id = R.id.widget_ram_bar;
      ProgressBar widgetRamBar = ViewBindings.findChildViewById(rootView, id);
      if (widgetRamBar == null) {
        break missingId;
      }

      id = R.id.widget_ram_text;
      TextView widgetRamText = ViewBindings.findChildViewById(rootView, id);
      if (widgetRamText == null) {
        break missingId;
      }

      // Taken by cast rather than by lookup; if the root is not a LinearLayout, this throws
      // ClassCastException after the ten lookups above and before the five below run.
      LinearLayout widgetRoot = (LinearLayout) rootView;

      id = R.id.widget_status_dot;
      ImageView widgetStatusDot = ViewBindings.findChildViewById(rootView, id);
      if (widgetStatusDot == null) {
        break missingId;
      }

      id = R.id.widget_swap_text;
      TextView widgetSwapText = ViewBindings.findChildViewById(rootView, id);
      if (widgetSwapText == null) {
        break missingId;
      }

      id = R.id.widget_update_badge;
      TextView widgetUpdateBadge = ViewBindings.findChildViewById(rootView, id);
      if (widgetUpdateBadge == null) {
        break missingId;
      }

      id = R.id.widget_updated_time;
      TextView widgetUpdatedTime = ViewBindings.findChildViewById(rootView, id);
      if (widgetUpdatedTime == null) {
        break missingId;
      }

      id = R.id.widget_uptime;
      TextView widgetUptime = ViewBindings.findChildViewById(rootView, id);
      if (widgetUptime == null) {
        break missingId;
      }

      // Reached only when all lookups succeeded; the root is cast again for the private rootView
      // field, giving the same object as widgetRoot.
      return new WidgetStatus2x1Binding((LinearLayout) rootView, widgetBtnRefresh, widgetCpuBar,
          widgetCpuText, widgetGpuBar, widgetGpuText, widgetHostname, widgetNetBar, widgetNetText,
          widgetRamBar, widgetRamText, widgetRoot, widgetStatusDot, widgetSwapText,
          widgetUpdateBadge, widgetUpdatedTime, widgetUptime);
    }
    // Only a break reaches this point; the resource name of the failed id replaces the bare number
    // in the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing rather than returning null keeps every returned binding complete.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
