/*
 * Gives typed access to the views of the activity_main layout, so callers reach its buttons,
 * cards, text input, progress bar and text views through fields instead of repeated id lookups.
 * Callers get an instance either by inflating the layout through inflate or by passing an already
 * inflated tree to bind. Both paths end in bind, which resolves every view once and hands them to
 * the private constructor. An instance holds only final references, so it keeps pointing at the
 * tree it was bound to and never searches again. If any listed id is absent from the tree, no
 * instance is created and bind throws instead.
 */
package com.seltevan.statuswidget.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.seltevan.statuswidget.R;

/**
 * Each public field is final and set once by the private constructor, so a binding stays tied to
 * the exact view objects it was built from, even if the tree changes later.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which returns it already typed as ScrollView, so
   * callers need no cast.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnDownloadUpdate;

  @NonNull
  public final MaterialButton btnSaveSettings;

  @NonNull
  public final MaterialButton btnTestConnection;

  @NonNull
  public final MaterialButton btnUpdateWidget;

  @NonNull
  public final MaterialButton btnViewHistory;

  @NonNull
  public final MaterialCardView cardLivePreview;

  @NonNull
  public final MaterialCardView cardUpdateAvailable;

  @NonNull
  public final TextInputEditText editServerUrl;

  @NonNull
  public final TextInputLayout layoutServerUrl;

  @NonNull
  public final ProgressBar progressUpdateDownload;

  @NonNull
  public final TextView textAppVersion;

  @NonNull
  public final TextView textLiveStatus;

  @NonNull
  public final TextView textUpdateDownloadStatus;

  @NonNull
  public final TextView textUpdateNotes;

  @NonNull
  public final TextView textUpdateTitle;

  @NonNull
  public final TextView textUpdateVersionTag;

  /**
   * Private, so instances come only from bind, which has already found every argument in the tree;
   * the constructor itself only copies references.
   */
  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnDownloadUpdate,
      @NonNull MaterialButton btnSaveSettings, @NonNull MaterialButton btnTestConnection,
      @NonNull MaterialButton btnUpdateWidget, @NonNull MaterialButton btnViewHistory,
      @NonNull MaterialCardView cardLivePreview, @NonNull MaterialCardView cardUpdateAvailable,
      @NonNull TextInputEditText editServerUrl, @NonNull TextInputLayout layoutServerUrl,
      @NonNull ProgressBar progressUpdateDownload, @NonNull TextView textAppVersion,
      @NonNull TextView textLiveStatus, @NonNull TextView textUpdateDownloadStatus,
      @NonNull TextView textUpdateNotes, @NonNull TextView textUpdateTitle,
      @NonNull TextView textUpdateVersionTag) {
    this.rootView = rootView;
    this.btnDownloadUpdate = btnDownloadUpdate;
    this.btnSaveSettings = btnSaveSettings;
    this.btnTestConnection = btnTestConnection;
    this.btnUpdateWidget = btnUpdateWidget;
    this.btnViewHistory = btnViewHistory;
    this.cardLivePreview = cardLivePreview;
    this.cardUpdateAvailable = cardUpdateAvailable;
    this.editServerUrl = editServerUrl;
    this.layoutServerUrl = layoutServerUrl;
    this.progressUpdateDownload = progressUpdateDownload;
    this.textAppVersion = textAppVersion;
    this.textLiveStatus = textLiveStatus;
    this.textUpdateDownloadStatus = textUpdateDownloadStatus;
    this.textUpdateNotes = textUpdateNotes;
    this.textUpdateTitle = textUpdateTitle;
    this.textUpdateVersionTag = textUpdateVersionTag;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, so the returned root has no container layout
    // params and sits outside any view tree until the caller places it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps inflate returning the layout's own root rather than the parent, which is
    // what bind needs; a non-null parent still supplies the layout params for that root.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one is reported below.
    int id;
    // Each step writes its id into id before searching, so a null result breaks out with id naming
    // the view that was not found; the block cannot end any other way, because its last step
    // returns.
    missingId: {
      id = R.id.btn_download_update;
      // findChildViewById searches the descendants of rootView, skipping rootView itself, and
      // returns null when none carries the id; the order of these steps decides which id is
      // reported when several are absent.
      MaterialButton btnDownloadUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnDownloadUpdate == null) {
        break missingId;
      }

      id = R.id.btn_save_settings;
      MaterialButton btnSaveSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveSettings == null) {
        break missingId;
      }

      id = R.id.btn_test_connection;
      MaterialButton btnTestConnection = ViewBindings.findChildViewById(rootView, id);
      if (btnTestConnection == null) {
        break missingId;
      }

      id = R.id.btn_update_widget;
      MaterialButton btnUpdateWidget = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdateWidget == null) {
        break missingId;
      }

      id = R.id.btn_view_history;
      MaterialButton btnViewHistory = ViewBindings.findChildViewById(rootView, id);
      if (btnViewHistory == null) {
        break missingId;
      }

      id = R.id.card_live_preview;
      MaterialCardView cardLivePreview = ViewBindings.findChildViewById(rootView, id);
      if (cardLivePreview == null) {
        break missingId;
      }

      id = R.id.card_update_available;
      MaterialCardView cardUpdateAvailable = ViewBindings.findChildViewById(rootView, id);
      if (cardUpdateAvailable == null) {
        break missingId;
      }

      id = R.id.edit_server_url;
      TextInputEditText editServerUrl = ViewBindings.findChildViewById(rootView, id);
      if (editServerUrl == null) {
        break missingId;
      }

      id = R.id.layout_server_url;
      TextInputLayout layoutServerUrl = ViewBindings.findChildViewById(rootView, id);
      if (layoutServerUrl == null) {
        break missingId;
      }

      id = R.id.progress_update_download;
      ProgressBar progressUpdateDownload = ViewBindings.findChildViewById(rootView, id);
      if (progressUpdateDownload == null) {
        break missingId;
      }

      id = R.id.text_app_version;
      TextView textAppVersion = ViewBindings.findChildViewById(rootView, id);
      if (textAppVersion == null) {
        break missingId;
      }

      id = R.id.text_live_status;
      TextView textLiveStatus = ViewBindings.findChildViewById(rootView, id);
      if (textLiveStatus == null) {
        break missingId;
      }

      id = R.id.text_update_download_status;
      TextView textUpdateDownloadStatus = ViewBindings.findChildViewById(rootView, id);
      if (textUpdateDownloadStatus == null) {
        break missingId;
      }

      id = R.id.text_update_notes;
      TextView textUpdateNotes = ViewBindings.findChildViewById(rootView, id);
      if (textUpdateNotes == null) {
        break missingId;
      }

      id = R.id.text_update_title;
      TextView textUpdateTitle = ViewBindings.findChildViewById(rootView, id);
      if (textUpdateTitle == null) {
        break missingId;
      }

      id = R.id.text_update_version_tag;
      TextView textUpdateVersionTag = ViewBindings.findChildViewById(rootView, id);
      if (textUpdateVersionTag == null) {
        break missingId;
      }

      // All sixteen lookups have succeeded by this point; the cast still throws ClassCastException
      // if the view given to bind is not a ScrollView.
      return new ActivityMainBinding((ScrollView) rootView, btnDownloadUpdate, btnSaveSettings,
          btnTestConnection, btnUpdateWidget, btnViewHistory, cardLivePreview, cardUpdateAvailable,
          editServerUrl, layoutServerUrl, progressUpdateDownload, textAppVersion, textLiveStatus,
          textUpdateDownloadStatus, textUpdateNotes, textUpdateTitle, textUpdateVersionTag);
    }
    // Reached only through a break; getResourceName turns the numeric id into its
    // package-qualified name, of the form package:id/entry, for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means a caller never holds a binding with an absent view,
    // so the NonNull field annotations hold for every instance.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
