/*
 * Gives typed access to the views of the widget_status layout, whose root is a LinearLayout
 * holding a refresh image, a status dot, progress bars and text views. It binds the same ids as
 * WidgetStatus2x1Binding plus widget_cpu_temp, widget_gpu_temp and widget_ram_detail, eighteen
 * lookups in all. Both inflate overloads create the layout and forward to bind. bind either
 * returns an instance with every view found or throws. widgetRoot is the root itself, not a
 * looked-up child.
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
 * Fields are final and set once through the private constructor, so each binding stays tied to the
 * views found when bind ran; nothing here updates them.
 */
public final class WidgetStatusBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView widgetBtnRefresh;

  @NonNull
  public final ProgressBar widgetCpuBar;

  @NonNull
  public final TextView widgetCpuTemp;

  @NonNull
  public final TextView widgetCpuText;

  @NonNull
  public final ProgressBar widgetGpuBar;

  @NonNull
  public final TextView widgetGpuTemp;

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
  public final TextView widgetRamDetail;

  @NonNull
  public final TextView widgetRamText;

  /**
   * The same object as rootView, held as a public field so callers can reach the root without
   * going through getRoot.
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

  /**
   * Private, so every instance comes from bind after all of its arguments were found; the
   * constructor only copies references.
   */
  private WidgetStatusBinding(@NonNull LinearLayout rootView, @NonNull ImageView widgetBtnRefresh,
      @NonNull ProgressBar widgetCpuBar, @NonNull TextView widgetCpuTemp,
      @NonNull TextView widgetCpuText, @NonNull ProgressBar widgetGpuBar,
      @NonNull TextView widgetGpuTemp, @NonNull TextView widgetGpuText,
      @NonNull TextView widgetHostname, @NonNull ProgressBar widgetNetBar,
      @NonNull TextView widgetNetText, @NonNull ProgressBar widgetRamBar,
      @NonNull TextView widgetRamDetail, @NonNull TextView widgetRamText,
      @NonNull LinearLayout widgetRoot, @NonNull ImageView widgetStatusDot,
      @NonNull TextView widgetSwapText, @NonNull TextView widgetUpdateBadge,
      @NonNull TextView widgetUpdatedTime, @NonNull TextView widgetUptime) {
    this.rootView = rootView;
    this.widgetBtnRefresh = widgetBtnRefresh;
    this.widgetCpuBar = widgetCpuBar;
    this.widgetCpuTemp = widgetCpuTemp;
    this.widgetCpuText = widgetCpuText;
    this.widgetGpuBar = widgetGpuBar;
    this.widgetGpuTemp = widgetGpuTemp;
    this.widgetGpuText = widgetGpuText;
    this.widgetHostname = widgetHostname;
    this.widgetNetBar = widgetNetBar;
    this.widgetNetText = widgetNetText;
    this.widgetRamBar = widgetRamBar;
    this.widgetRamDetail = widgetRamDetail;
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
  public static WidgetStatusBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the root gets no container layout params
    // and is returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetStatusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that inflate returns the layout root rather than the parent, which
    // is what bind expects.
    View root = inflater.inflate(R.layout.widget_status, parent, false);
    // With attachToParent true, parent must be non-null, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetStatusBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one is reported below.
    int id;
    // Each step sets id before searching, so a null result breaks out with the failing id; when
    // several are absent, the first in this order wins, for example widget_cpu_temp is reported
    // ahead of widget_ram_detail.
    missingId: {
      id = R.id.widget_btn_refresh;
      // findChildViewById searches only the descendants of rootView, never rootView itself, and
      // returns null when no descendant carries the id.
      ImageView widgetBtnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (widgetBtnRefresh == null) {
        break missingId;
      }

      id = R.id.widget_cpu_bar;
      ProgressBar widgetCpuBar = ViewBindings.findChildViewById(rootView, id);
      if (widgetCpuBar == null) {
        break missingId;
      }

      id = R.id.widget_cpu_temp;
      TextView widgetCpuTemp = ViewBindings.findChildViewById(rootView, id);
      if (widgetCpuTemp == null) {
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

      id = R.id.widget_gpu_temp;
      TextView widgetGpuTemp = ViewBindings.findChildViewById(rootView, id);
      if (widgetGpuTemp == null) {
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

      id = R.id.widget_ram_detail;
      TextView widgetRamDetail = ViewBindings.findChildViewById(rootView, id);
      if (widgetRamDetail == null) {
        break missingId;
      }

      id = R.id.widget_ram_text;
      TextView widgetRamText = ViewBindings.findChildViewById(rootView, id);
      if (widgetRamText == null) {
        break missingId;
      }

      // Cast rather than looked up, since the search skips the root; a root that is not a
      // LinearLayout throws ClassCastException here, after the thirteen lookups above and before
      // the five below.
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

      // Only reached with all eighteen lookups done; the second cast yields the same object
      // already stored in widgetRoot.
      return new WidgetStatusBinding((LinearLayout) rootView, widgetBtnRefresh, widgetCpuBar,
          widgetCpuTemp, widgetCpuText, widgetGpuBar, widgetGpuTemp, widgetGpuText, widgetHostname,
          widgetNetBar, widgetNetText, widgetRamBar, widgetRamDetail, widgetRamText, widgetRoot,
          widgetStatusDot, widgetSwapText, widgetUpdateBadge, widgetUpdatedTime, widgetUptime);
    }
    // Only a break reaches here; getResourceName turns the failed id into its resource name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means no caller ever holds a binding whose NonNull fields include a missing
    // view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
