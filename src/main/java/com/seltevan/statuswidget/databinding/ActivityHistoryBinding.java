/*
 * Gives typed access to every view on the history screen that callers work with, under one
 * LinearLayout root. Callers get an instance from inflate, which inflates the layout and hands its
 * root to bind, or call bind on a view that is already inflated. bind looks up all 26 child views
 * by resource ID in a fixed order and builds the object only once every lookup succeeds. The first
 * missing view stops the lookup and throws an exception naming that ID. All fields are final and
 * set once in the private constructor, so the references stay fixed for the life of the binding.
 */
package com.seltevan.statuswidget.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.seltevan.statuswidget.R;
import com.seltevan.statuswidget.ui.SparklineChartView;

public final class ActivityHistoryBinding implements ViewBinding {
  /**
   * Root of the inflated layout and the value getRoot returns; bind casts the view it is given to
   * LinearLayout, so a layout whose root is some other view type fails with a ClassCastException
   * there.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnHistoryDownloadUpdate;

  @NonNull
  public final ImageButton btnOpenSettings;

  /**
   * The four range selectors are declared as TextView, not as buttons, so any click handling is
   * set on them as on any plain View.
   */
  @NonNull
  public final TextView btnRange1h;

  @NonNull
  public final TextView btnRange24h;

  @NonNull
  public final TextView btnRange6h;

  @NonNull
  public final TextView btnRange7d;

  @NonNull
  public final ImageButton btnRefreshHistory;

  @NonNull
  public final MaterialCardView cardHistoryUpdate;

  /**
   * The six charts are typed as SparklineChartView; if the layout puts a different view type under
   * one of these IDs, the assignment in bind fails with a cast error rather than a missing-ID
   * error.
   */
  @NonNull
  public final SparklineChartView chartCpu;

  @NonNull
  public final SparklineChartView chartCpuTemp;

  @NonNull
  public final SparklineChartView chartGpu;

  @NonNull
  public final SparklineChartView chartNetRx;

  @NonNull
  public final SparklineChartView chartRam;

  @NonNull
  public final SparklineChartView chartSwap;

  @NonNull
  public final ProgressBar progressHistoryUpdate;

  @NonNull
  public final TextView textCpuTempVal;

  @NonNull
  public final TextView textCpuVal;

  @NonNull
  public final TextView textGpuVal;

  @NonNull
  public final TextView textHistorySubtitle;

  @NonNull
  public final TextView textHistoryTitle;

  @NonNull
  public final TextView textHistoryUpdateStatus;

  @NonNull
  public final TextView textHistoryUpdateTitle;

  @NonNull
  public final TextView textHistoryUpdateVersion;

  @NonNull
  public final TextView textNetRxVal;

  @NonNull
  public final TextView textRamVal;

  @NonNull
  public final TextView textSwapVal;

  /**
   * Only bind calls this constructor, and only after it has checked every reference for null, so
   * the constructor stores the values without checking them again.
   */
  private ActivityHistoryBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnHistoryDownloadUpdate, @NonNull ImageButton btnOpenSettings,
      @NonNull TextView btnRange1h, @NonNull TextView btnRange24h, @NonNull TextView btnRange6h,
      @NonNull TextView btnRange7d, @NonNull ImageButton btnRefreshHistory,
      @NonNull MaterialCardView cardHistoryUpdate, @NonNull SparklineChartView chartCpu,
      @NonNull SparklineChartView chartCpuTemp, @NonNull SparklineChartView chartGpu,
      @NonNull SparklineChartView chartNetRx, @NonNull SparklineChartView chartRam,
      @NonNull SparklineChartView chartSwap, @NonNull ProgressBar progressHistoryUpdate,
      @NonNull TextView textCpuTempVal, @NonNull TextView textCpuVal, @NonNull TextView textGpuVal,
      @NonNull TextView textHistorySubtitle, @NonNull TextView textHistoryTitle,
      @NonNull TextView textHistoryUpdateStatus, @NonNull TextView textHistoryUpdateTitle,
      @NonNull TextView textHistoryUpdateVersion, @NonNull TextView textNetRxVal,
      @NonNull TextView textRamVal, @NonNull TextView textSwapVal) {
    this.rootView = rootView;
    this.btnHistoryDownloadUpdate = btnHistoryDownloadUpdate;
    this.btnOpenSettings = btnOpenSettings;
    this.btnRange1h = btnRange1h;
    this.btnRange24h = btnRange24h;
    this.btnRange6h = btnRange6h;
    this.btnRange7d = btnRange7d;
    this.btnRefreshHistory = btnRefreshHistory;
    this.cardHistoryUpdate = cardHistoryUpdate;
    this.chartCpu = chartCpu;
    this.chartCpuTemp = chartCpuTemp;
    this.chartGpu = chartGpu;
    this.chartNetRx = chartNetRx;
    this.chartRam = chartRam;
    this.chartSwap = chartSwap;
    this.progressHistoryUpdate = progressHistoryUpdate;
    this.textCpuTempVal = textCpuTempVal;
    this.textCpuVal = textCpuVal;
    this.textGpuVal = textGpuVal;
    this.textHistorySubtitle = textHistorySubtitle;
    this.textHistoryTitle = textHistoryTitle;
    this.textHistoryUpdateStatus = textHistoryUpdateStatus;
    this.textHistoryUpdateTitle = textHistoryUpdateTitle;
    this.textHistoryUpdateVersion = textHistoryUpdateVersion;
    this.textNetRxVal = textNetRxVal;
    this.textRamVal = textRamVal;
    this.textSwapVal = textSwapVal;
  }

  /**
   * Returns the same LinearLayout that bind received, ready to pass to setContentView or to add to
   * a parent.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so the root's layout parameters from the XML are not resolved against any
   * container, and nothing is attached.
   */
  @NonNull
  public static ActivityHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot set to false so the call returns the layout root itself,
    // not the parent; attaching is then done by hand below.
    View root = inflater.inflate(R.layout.activity_history, parent, false);
    // If attachToParent is true while parent is null, addView throws a NullPointerException, so
    // callers that ask for attaching must supply a parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // The lookup runs after attaching, so a missing view still throws even though the root has
    // already been added to the parent.
    return bind(root);
  }

  /**
   * Works on any view whose subtree holds all 26 IDs; the view passed in must itself be a
   * LinearLayout.
   */
  @NonNull
  public static ActivityHistoryBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each step stores its ID in id before the lookup, so a break leaves id holding the one that
    // failed. For example, if chart_gpu is absent, the block exits with id equal to
    // R.id.chart_gpu, skips the return, and the error message names that entry.
    missingId: {
      id = R.id.btn_history_download_update;
      // Each lookup searches under rootView for the ID and yields null when no such view exists,
      // which is the only case that ends the block early.
      MaterialButton btnHistoryDownloadUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnHistoryDownloadUpdate == null) {
        break missingId;
      }

      id = R.id.btn_open_settings;
      ImageButton btnOpenSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenSettings == null) {
        break missingId;
      }

      id = R.id.btn_range_1h;
      TextView btnRange1h = ViewBindings.findChildViewById(rootView, id);
      if (btnRange1h == null) {
        break missingId;
      }

      id = R.id.btn_range_24h;
      TextView btnRange24h = ViewBindings.findChildViewById(rootView, id);
      if (btnRange24h == null) {
        break missingId;
      }

      id = R.id.btn_range_6h;
      TextView btnRange6h = ViewBindings.findChildViewById(rootView, id);
      if (btnRange6h == null) {
        break missingId;
      }

      id = R.id.btn_range_7d;
      TextView btnRange7d = ViewBindings.findChildViewById(rootView, id);
      if (btnRange7d == null) {
        break missingId;
      }

      id = R.id.btn_refresh_history;
      ImageButton btnRefreshHistory = ViewBindings.findChildViewById(rootView, id);
      if (btnRefreshHistory == null) {
        break missingId;
      }

      id = R.id.card_history_update;
      MaterialCardView cardHistoryUpdate = ViewBindings.findChildViewById(rootView, id);
      if (cardHistoryUpdate == null) {
        break missingId;
      }

      // The order of checks only decides which missing ID gets reported when several are absent;
      // any one missing view fails the whole bind either way.
      id = R.id.chart_cpu;
      SparklineChartView chartCpu = ViewBindings.findChildViewById(rootView, id);
      if (chartCpu == null) {
        break missingId;
      }

      id = R.id.chart_cpu_temp;
      SparklineChartView chartCpuTemp = ViewBindings.findChildViewById(rootView, id);
      if (chartCpuTemp == null) {
        break missingId;
      }

      id = R.id.chart_gpu;
      SparklineChartView chartGpu = ViewBindings.findChildViewById(rootView, id);
      if (chartGpu == null) {
        break missingId;
      }

      id = R.id.chart_net_rx;
      SparklineChartView chartNetRx = ViewBindings.findChildViewById(rootView, id);
      if (chartNetRx == null) {
        break missingId;
      }

      id = R.id.chart_ram;
      SparklineChartView chartRam = ViewBindings.findChildViewById(rootView, id);
      if (chartRam == null) {
        break missingId;
      }

      id = R.id.chart_swap;
      SparklineChartView chartSwap = ViewBindings.findChildViewById(rootView, id);
      if (chartSwap == null) {
        break missingId;
      }

      // The progress bar is looked up and stored like the text views; nothing here sets its
      // visibility or progress.
      id = R.id.progress_history_update;
      ProgressBar progressHistoryUpdate = ViewBindings.findChildViewById(rootView, id);
      if (progressHistoryUpdate == null) {
        break missingId;
      }

      id = R.id.text_cpu_temp_val;
      TextView textCpuTempVal = ViewBindings.findChildViewById(rootView, id);
      if (textCpuTempVal == null) {
        break missingId;
      }

      id = R.id.text_cpu_val;
      TextView textCpuVal = ViewBindings.findChildViewById(rootView, id);
      if (textCpuVal == null) {
        break missingId;
      }

      id = R.id.text_gpu_val;
      TextView textGpuVal = ViewBindings.findChildViewById(rootView, id);
      if (textGpuVal == null) {
        break missingId;
      }

      id = R.id.text_history_subtitle;
      TextView textHistorySubtitle = ViewBindings.findChildViewById(rootView, id);
      if (textHistorySubtitle == null) {
        break missingId;
      }

      id = R.id.text_history_title;
      TextView textHistoryTitle = ViewBindings.findChildViewById(rootView, id);
      if (textHistoryTitle == null) {
        break missingId;
      }

      id = R.id.text_history_update_status;
      TextView textHistoryUpdateStatus = ViewBindings.findChildViewById(rootView, id);
      if (textHistoryUpdateStatus == null) {
        break missingId;
      }

      id = R.id.text_history_update_title;
      TextView textHistoryUpdateTitle = ViewBindings.findChildViewById(rootView, id);
      if (textHistoryUpdateTitle == null) {
        break missingId;
      }

      id = R.id.text_history_update_version;
      TextView textHistoryUpdateVersion = ViewBindings.findChildViewById(rootView, id);
      if (textHistoryUpdateVersion == null) {
        break missingId;
      }

      id = R.id.text_net_rx_val;
      TextView textNetRxVal = ViewBindings.findChildViewById(rootView, id);
      if (textNetRxVal == null) {
        break missingId;
      }

      id = R.id.text_ram_val;
      TextView textRamVal = ViewBindings.findChildViewById(rootView, id);
      if (textRamVal == null) {
        break missingId;
      }

      id = R.id.text_swap_val;
      TextView textSwapVal = ViewBindings.findChildViewById(rootView, id);
      if (textSwapVal == null) {
        break missingId;
      }

      // Reached only when all 26 lookups are non-null; the cast of rootView to LinearLayout
      // happens here, after the lookups.
      return new ActivityHistoryBinding((LinearLayout) rootView, btnHistoryDownloadUpdate,
          btnOpenSettings, btnRange1h, btnRange24h, btnRange6h, btnRange7d, btnRefreshHistory,
          cardHistoryUpdate, chartCpu, chartCpuTemp, chartGpu, chartNetRx, chartRam, chartSwap,
          progressHistoryUpdate, textCpuTempVal, textCpuVal, textGpuVal, textHistorySubtitle,
          textHistoryTitle, textHistoryUpdateStatus, textHistoryUpdateTitle, textHistoryUpdateVersion,
          textNetRxVal, textRamVal, textSwapVal);
    }
    // Turns the numeric ID that failed into its resource name, so the message shows a readable
    // entry name instead of a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    // Fails at bind time, so a layout that lacks a required view crashes as soon as it is bound
    // instead of causing a null access later.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
