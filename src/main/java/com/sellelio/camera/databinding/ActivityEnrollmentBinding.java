/*
 * Binds the enrollment layout to a typed holder with a LinearLayout root and one required
 * TextView. inflate builds the view tree and passes it to bind, which looks up the child by id and
 * either returns the holder or throws with the resource name of the missing id.
 */
package com.sellelio.camera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sellelio.camera.R;

public final class ActivityEnrollmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvEnrollStatus;

  private ActivityEnrollmentBinding(@NonNull LinearLayout rootView,
      @NonNull TextView tvEnrollStatus) {
    this.rootView = rootView;
    this.tvEnrollStatus = tvEnrollStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEnrollmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEnrollmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes the inflater return the layout's own root rather than parent, which bind
    // needs; a non-null parent still supplies layout parameters for that root.
    View root = inflater.inflate(R.layout.activity_enrollment, parent, false);
    if (attachToParent) {
      // A true attachToParent with a null parent throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEnrollmentBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out to the error below with its id.
    int id;
    missingId: {
      id = R.id.tvEnrollStatus;
      TextView tvEnrollStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvEnrollStatus == null) {
        break missingId;
      }

      // The cast throws ClassCastException unless the layout root is a LinearLayout.
      return new ActivityEnrollmentBinding((LinearLayout) rootView, tvEnrollStatus);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
