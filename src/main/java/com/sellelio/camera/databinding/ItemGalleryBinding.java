package com.sellelio.camera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sellelio.camera.R;

public final class ItemGalleryBinding implements ViewBinding {
  /**
   * Holds the view given to bind, cast to LinearLayout; getRoot returns this same object.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnFileDelete;

  @NonNull
  public final ImageButton btnFilePlay;

  @NonNull
  public final ImageButton btnFileUpload;

  @NonNull
  public final TextView tvFileMeta;

  @NonNull
  public final TextView tvFileName;

  @NonNull
  public final TextView tvFileType;

  /**
   * Private, so bind is the only caller, and it passes each argument only after checking it for
   * null.
   */
  private ItemGalleryBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnFileDelete,
      @NonNull ImageButton btnFilePlay, @NonNull ImageButton btnFileUpload,
      @NonNull TextView tvFileMeta, @NonNull TextView tvFileName, @NonNull TextView tvFileType) {
    this.rootView = rootView;
    this.btnFileDelete = btnFileDelete;
    this.btnFilePlay = btnFilePlay;
    this.btnFileUpload = btnFileUpload;
    this.tvFileMeta = tvFileMeta;
    this.tvFileName = tvFileName;
    this.tvFileType = tvFileType;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemGalleryBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the row root's layout_ attributes are not turned into layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemGalleryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False makes the inflater return the row root instead of parent; attaching is left to the
    // flag below.
    View root = inflater.inflate(R.layout.item_gallery, parent, false);
    // A true flag with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemGalleryBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out to the error below with its id.
    int id;
    missingId: {
      // Checks follow field order, so a row missing both btnFileDelete and tvFileType reports
      // btnFileDelete.
      id = R.id.btnFileDelete;
      // The lookup's type comes from the assignment, so a view with this id that is not an
      // ImageButton throws ClassCastException here.
      ImageButton btnFileDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnFileDelete == null) {
        break missingId;
      }

      id = R.id.btnFilePlay;
      ImageButton btnFilePlay = ViewBindings.findChildViewById(rootView, id);
      if (btnFilePlay == null) {
        break missingId;
      }

      id = R.id.btnFileUpload;
      ImageButton btnFileUpload = ViewBindings.findChildViewById(rootView, id);
      if (btnFileUpload == null) {
        break missingId;
      }

      id = R.id.tvFileMeta;
      TextView tvFileMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvFileMeta == null) {
        break missingId;
      }

      id = R.id.tvFileName;
      TextView tvFileName = ViewBindings.findChildViewById(rootView, id);
      if (tvFileName == null) {
        break missingId;
      }

      id = R.id.tvFileType;
      TextView tvFileType = ViewBindings.findChildViewById(rootView, id);
      if (tvFileType == null) {
        break missingId;
      }

      // The cast throws ClassCastException unless the row root is a LinearLayout.
      return new ItemGalleryBinding((LinearLayout) rootView, btnFileDelete, btnFilePlay,
          btnFileUpload, tvFileMeta, tvFileName, tvFileType);
    }
    // getResourceName maps the numeric id to its package:type/entry name for the message, and
    // throws Resources.NotFoundException if the id is unknown.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
