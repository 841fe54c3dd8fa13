/*
 * Binds the main screen's layout to typed references for twenty-eight child views plus a
 * ScrollView root: eight EditText fields, eleven SwitchMaterial toggles, six buttons and three
 * status texts. The inflate overloads build the tree from R.layout.activity_main and defer to
 * bind. bind looks up every child by id in field order and constructs the binding only after the
 * last one is found; the first absent view ends the search with an exception. The object keeps no
 * state beyond these final references, and callers reach the widgets only through its public
 * fields.
 */
package org.torvatec.androidagent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;

import org.torvatec.androidagent.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Root of the inflated tree, kept private and exposed through getRoot. It is a ScrollView
   * because bind casts the root to that class.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Every public field is final and assigned once in the constructor from a view that bind has
   * already checked for null, so readers need no null checks of their own.
   */
  @NonNull
  public final EditText agentPortInput;

  /**
   * SwitchMaterial extends CompoundButton, so these toggles are read with isChecked and observed
   * with setOnCheckedChangeListener. Nothing in the binding reads or sets their state.
   */
  @NonNull
  public final SwitchMaterial agentProtocolSwitch;

  @NonNull
  public final Button aiAnalysisButton;

  @NonNull
  public final EditText authdPortInput;

  @NonNull
  public final SwitchMaterial batterySwitch;

  @NonNull
  public final EditText customCaInput;

  @NonNull
  public final EditText customYaraRulesInput;

  @NonNull
  public final SwitchMaterial deviceInfoSwitch;

  @NonNull
  public final EditText deviceLabelInput;

  @NonNull
  public final Button enrollButton;

  @NonNull
  public final EditText enrollPasswordInput;

  @NonNull
  public final TextView enrollmentStatusText;

  @NonNull
  public final SwitchMaterial fullSystemLogsSwitch;

  @NonNull
  public final Button grantNotificationAccessButton;

  @NonNull
  public final EditText hostInput;

  @NonNull
  public final SwitchMaterial installedAppsSwitch;

  @NonNull
  public final Button liveLogButton;

  @NonNull
  public final SwitchMaterial networkStateSwitch;

  @NonNull
  public final SwitchMaterial notificationTextSwitch;

  @NonNull
  public final SwitchMaterial notificationsSwitch;

  @NonNull
  public final EditText portInput;

  @NonNull
  public final Button startStopButton;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final TextView systemLogPermissionStatusText;

  @NonNull
  public final Button testEventButton;

  @NonNull
  public final SwitchMaterial tlsSwitch;

  @NonNull
  public final SwitchMaterial trustAllSwitch;

  @NonNull
  public final SwitchMaterial yaraScanSwitch;

  /**
   * Twenty-nine positional parameters use only five classes. Two same-typed arguments swapped in
   * the call from bind compile cleanly but leave, for example, tlsSwitch holding the trust-all
   * toggle. A new view must therefore go in the same position in the field list, this signature,
   * the lookup sequence and that call.
   */
  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull EditText agentPortInput,
      @NonNull SwitchMaterial agentProtocolSwitch, @NonNull Button aiAnalysisButton,
      @NonNull EditText authdPortInput, @NonNull SwitchMaterial batterySwitch,
      @NonNull EditText customCaInput, @NonNull EditText customYaraRulesInput,
      @NonNull SwitchMaterial deviceInfoSwitch, @NonNull EditText deviceLabelInput,
      @NonNull Button enrollButton, @NonNull EditText enrollPasswordInput,
      @NonNull TextView enrollmentStatusText, @NonNull SwitchMaterial fullSystemLogsSwitch,
      @NonNull Button grantNotificationAccessButton, @NonNull EditText hostInput,
      @NonNull SwitchMaterial installedAppsSwitch, @NonNull Button liveLogButton,
      @NonNull SwitchMaterial networkStateSwitch, @NonNull SwitchMaterial notificationTextSwitch,
      @NonNull SwitchMaterial notificationsSwitch, @NonNull EditText portInput,
      @NonNull Button startStopButton, @NonNull TextView statusText,
      @NonNull TextView systemLogPermissionStatusText, @NonNull Button testEventButton,
      @NonNull SwitchMaterial tlsSwitch, @NonNull SwitchMaterial trustAllSwitch,
      @NonNull SwitchMaterial yaraScanSwitch) {
    this.rootView = rootView;
    this.agentPortInput = agentPortInput;
    this.agentProtocolSwitch = agentProtocolSwitch;
    this.aiAnalysisButton = aiAnalysisButton;
    this.authdPortInput = authdPortInput;
    this.batterySwitch = batterySwitch;
    this.customCaInput = customCaInput;
    this.customYaraRulesInput = customYaraRulesInput;
    this.deviceInfoSwitch = deviceInfoSwitch;
    this.deviceLabelInput = deviceLabelInput;
    this.enrollButton = enrollButton;
    this.enrollPasswordInput = enrollPasswordInput;
    this.enrollmentStatusText = enrollmentStatusText;
    this.fullSystemLogsSwitch = fullSystemLogsSwitch;
    this.grantNotificationAccessButton = grantNotificationAccessButton;
    this.hostInput = hostInput;
    this.installedAppsSwitch = installedAppsSwitch;
    this.liveLogButton = liveLogButton;
    this.networkStateSwitch = networkStateSwitch;
    this.notificationTextSwitch = notificationTextSwitch;
    this.notificationsSwitch = notificationsSwitch;
    this.portInput = portInput;
    this.startStopButton = startStopButton;
    this.statusText = statusText;
    this.systemLogPermissionStatusText = systemLogPermissionStatusText;
    this.testEventButton = testEventButton;
    this.tlsSwitch = tlsSwitch;
    this.trustAllSwitch = trustAllSwitch;
    this.yaraScanSwitch = yaraScanSwitch;
  }

  /**
   * Returns the root stored at construction. The ScrollView return type narrows the View declared
   * by the ViewBinding interface, so callers need no cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent and no attachment. The root carries no container layout
    // parameters until the caller attaches it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so inflate returns the layout's root rather than the parent. The
    // parent, when given, only supplies layout parameters, and attachToParent as true requires a
    // non-null parent or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one is reported by its id.
    int id;
    missingId: {
      // Each step stores the id before searching, so a break leaves id naming the view that
      // failed. Lookups follow the field order, so when several views are absent the earliest in
      // that order is the one reported.
      id = R.id.agentPortInput;
      EditText agentPortInput = ViewBindings.findChildViewById(rootView, id);
      if (agentPortInput == null) {
        break missingId;
      }

      id = R.id.agentProtocolSwitch;
      // findChildViewById is generic and returns its result typed to the receiving variable. A
      // view found under this id but of another class therefore fails here with
      // ClassCastException, not with the missing-view message.
      SwitchMaterial agentProtocolSwitch = ViewBindings.findChildViewById(rootView, id);
      if (agentProtocolSwitch == null) {
        break missingId;
      }

      id = R.id.aiAnalysisButton;
      Button aiAnalysisButton = ViewBindings.findChildViewById(rootView, id);
      if (aiAnalysisButton == null) {
        break missingId;
      }

      id = R.id.authdPortInput;
      EditText authdPortInput = ViewBindings.findChildViewById(rootView, id);
      if (authdPortInput == null) {
        break missingId;
      }

      id = R.id.batterySwitch;
      SwitchMaterial batterySwitch = ViewBindings.findChildViewById(rootView, id);
      if (batterySwitch == null) {
        break missingId;
      }

      id = R.id.customCaInput;
      EditText customCaInput = ViewBindings.findChildViewById(rootView, id);
      if (customCaInput == null) {
        break missingId;
      }

      id = R.id.customYaraRulesInput;
      EditText customYaraRulesInput = ViewBindings.findChildViewById(rootView, id);
      if (customYaraRulesInput == null) {
        break missingId;
      }

      id = R.id.deviceInfoSwitch;
      SwitchMaterial deviceInfoSwitch = ViewBindings.findChildViewById(rootView, id);
      if (deviceInfoSwitch == null) {
        break missingId;
      }

      id = R.id.deviceLabelInput;
      EditText deviceLabelInput = ViewBindings.findChildViewById(rootView, id);
      if (deviceLabelInput == null) {
        break missingId;
      }

      id = R.id.enrollButton;
      Button enrollButton = ViewBindings.findChildViewById(rootView, id);
      if (enrollButton == null) {
        break missingId;
      }

      id = R.id.enrollPasswordInput;
      EditText enrollPasswordInput = ViewBindings.findChildViewById(rootView, id);
      if (enrollPasswordInput == null) {
        break missingId;
      }

      id = R.id.enrollmentStatusText;
      TextView enrollmentStatusText = ViewBindings.findChildViewById(rootView, id);
      if (enrollmentStatusText == null) {
        break missingId;
      }

      id = R.id.fullSystemLogsSwitch;
      SwitchMaterial fullSystemLogsSwitch = ViewBindings.findChildViewById(rootView, id);
      if (fullSystemLogsSwitch == null) {
        break missingId;
      }

      id = R.id.grantNotificationAccessButton;
      Button grantNotificationAccessButton = ViewBindings.findChildViewById(rootView, id);
      if (grantNotificationAccessButton == null) {
        break missingId;
      }

      id = R.id.hostInput;
      EditText hostInput = ViewBindings.findChildViewById(rootView, id);
      if (hostInput == null) {
        break missingId;
      }

      id = R.id.installedAppsSwitch;
      SwitchMaterial installedAppsSwitch = ViewBindings.findChildViewById(rootView, id);
      if (installedAppsSwitch == null) {
        break missingId;
      }

      id = R.id.liveLogButton;
      Button liveLogButton = ViewBindings.findChildViewById(rootView, id);
      if (liveLogButton == null) {
        break missingId;
      }

      id = R.id.networkStateSwitch;
      SwitchMaterial networkStateSwitch = ViewBindings.findChildViewById(rootView, id);
      if (networkStateSwitch == null) {
        break missingId;
      }

      id = R.id.notificationTextSwitch;
      SwitchMaterial notificationTextSwitch = ViewBindings.findChildViewById(rootView, id);
      if (notificationTextSwitch == null) {
        break missingId;
      }

      id = R.id.notificationsSwitch;
      SwitchMaterial notificationsSwitch = ViewBindings.findChildViewById(rootView, id);
      if (notificationsSwitch == null) {
        break missingId;
      }

      id = R.id.portInput;
      EditText portInput = ViewBindings.findChildViewById(rootView, id);
      if (portInput == null) {
        break missingId;
      }

      id = R.id.startStopButton;
      Button startStopButton = ViewBindings.findChildViewById(rootView, id);
      if (startStopButton == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.systemLogPermissionStatusText;
      TextView systemLogPermissionStatusText = ViewBindings.findChildViewById(rootView, id);
      if (systemLogPermissionStatusText == null) {
        break missingId;
      }

      id = R.id.testEventButton;
      Button testEventButton = ViewBindings.findChildViewById(rootView, id);
      if (testEventButton == null) {
        break missingId;
      }

      id = R.id.tlsSwitch;
      SwitchMaterial tlsSwitch = ViewBindings.findChildViewById(rootView, id);
      if (tlsSwitch == null) {
        break missingId;
      }

      id = R.id.trustAllSwitch;
      SwitchMaterial trustAllSwitch = ViewBindings.findChildViewById(rootView, id);
      if (trustAllSwitch == null) {
        break missingId;
      }

      // Last lookup. A null here still breaks out with id set to R.id.yaraScanSwitch, so the error
      // names this toggle.
      id = R.id.yaraScanSwitch;
      SwitchMaterial yaraScanSwitch = ViewBindings.findChildViewById(rootView, id);
      if (yaraScanSwitch == null) {
        break missingId;
      }

      // Reached only after all twenty-eight lookups succeed. The cast throws ClassCastException if
      // the layout's root element is not a ScrollView.
      return new ActivityMainBinding((ScrollView) rootView, agentPortInput, agentProtocolSwitch,
          aiAnalysisButton, authdPortInput, batterySwitch, customCaInput, customYaraRulesInput,
          deviceInfoSwitch, deviceLabelInput, enrollButton, enrollPasswordInput,
          enrollmentStatusText, fullSystemLogsSwitch, grantNotificationAccessButton, hostInput,
          installedAppsSwitch, liveLogButton, networkStateSwitch, notificationTextSwitch,
          notificationsSwitch, portInput, startStopButton, statusText,
          systemLogPermissionStatusText, testEventButton, tlsSwitch, trustAllSwitch,
          yaraScanSwitch);
    }
    // Suppose only tlsSwitch is absent: the block exits with id equal to R.id.tlsSwitch after the
    // twenty-five earlier lookups succeeded, and trustAllSwitch and yaraScanSwitch are never
    // searched. getResourceName renders the id in package:type/entry form, so the message ends in
    // id/tlsSwitch.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
