/*
 * Holds typed references to the views of the activity_main layout so callers need no repeated
 * findViewById calls. A caller either inflates the layout through one of the two inflate overloads
 * or hands an already inflated tree to bind. Both paths end in bind, which looks up each of the 31
 * child views by its R.id constant and builds one instance whose fields never change. If any
 * lookup fails, bind stops at that view and throws through missingId with the resource name, so a
 * layout without a required id fails when bound rather than later at first use. getRoot returns
 * the top ScrollView for setContentView or a container.
 */
package it.quavedor.app.databinding;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.chip.Chip;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import it.quavedor.app.R;

/**
 * Every field is final and set once in the private constructor, so an instance can only come from
 * bind, and bind only builds one after every view reference has been found non-null.
 */
public final class ActivityMainBinding implements ViewBinding {
    /**
     * Private and exposed only through getRoot; it is the same View that was passed to bind, cast
     * to ScrollView.
     */
    private final ScrollView rootView;
    /**
     * Each public view field holds the view found under the R.id constant of the same name, so
     * renaming an id in the layout means renaming the field, the parameter and the lookup in bind
     * together.
     */
    public final MaterialButton buttonActivate;
    public final MaterialButton buttonCheckPolling;
    public final MaterialButton buttonClear;
    public final MaterialButton buttonClearHistory;
    public final MaterialButton buttonExportDiagnostics;
    public final MaterialButton buttonFilterAll;
    public final MaterialButton buttonFilterIssues;
    public final MaterialButton buttonFilterJobs;
    public final MaterialButton buttonRestorePairing;
    public final MaterialButton buttonSendJob;
    public final Chip chipAutomationState;
    public final Chip chipMerchantDomain;
    public final Chip chipPollingState;
    public final LinearLayout containerEnvironment;
    public final TextInputEditText editDomain;
    public final TextInputEditText editPassword;
    /**
     * Unlike the other two edit fields, this one is a MaterialAutoCompleteTextView, so the layout
     * must declare that type for editPollingInterval or the assignment in bind throws
     * ClassCastException.
     */
    public final MaterialAutoCompleteTextView editPollingInterval;
    /**
     * The toggle group and the three filter buttons are looked up separately, so each must carry
     * its own id even though the buttons sit inside the group.
     */
    public final MaterialButtonToggleGroup historyFilterGroup;
    public final TextInputLayout layoutDomain;
    public final TextInputLayout layoutPassword;
    public final TextInputLayout layoutPollingInterval;
    public final SwitchMaterial switchAutomation;
    public final SwitchMaterial switchEnvironment;
    public final TextView textBuildInfo;
    public final TextView textCurrentJob;
    public final TextView textEnvironmentHint;
    public final TextView textHistory;
    public final TextView textOperationalStatus;
    public final TextView textPollingResult;
    public final TextView textSavedConfig;
    public final TextView textStatus;

    /**
     * Private so no caller can build an instance with missing views. bind is the only caller and
     * passes arguments in the same order as the parameters, so adding a view means keeping the
     * field, parameter, assignment and the argument in bind aligned.
     */
    private ActivityMainBinding(
            ScrollView rootView,
            MaterialButton buttonActivate,
            MaterialButton buttonCheckPolling,
            MaterialButton buttonClear,
            MaterialButton buttonClearHistory,
            MaterialButton buttonExportDiagnostics,
            MaterialButton buttonFilterAll,
            MaterialButton buttonFilterIssues,
            MaterialButton buttonFilterJobs,
            MaterialButton buttonRestorePairing,
            MaterialButton buttonSendJob,
            Chip chipAutomationState,
            Chip chipMerchantDomain,
            Chip chipPollingState,
            LinearLayout containerEnvironment,
            TextInputEditText editDomain,
            TextInputEditText editPassword,
            MaterialAutoCompleteTextView editPollingInterval,
            MaterialButtonToggleGroup historyFilterGroup,
            TextInputLayout layoutDomain,
            TextInputLayout layoutPassword,
            TextInputLayout layoutPollingInterval,
            SwitchMaterial switchAutomation,
            SwitchMaterial switchEnvironment,
            TextView textBuildInfo,
            TextView textCurrentJob,
            TextView textEnvironmentHint,
            TextView textHistory,
            TextView textOperationalStatus,
            TextView textPollingResult,
            TextView textSavedConfig,
            TextView textStatus) {
        // Plain reference assignments; the binding shares the view objects with the inflated tree
        // and does not copy them.
        this.rootView = rootView;
        this.buttonActivate = buttonActivate;
        this.buttonCheckPolling = buttonCheckPolling;
        this.buttonClear = buttonClear;
        this.buttonClearHistory = buttonClearHistory;
        this.buttonExportDiagnostics = buttonExportDiagnostics;
        this.buttonFilterAll = buttonFilterAll;
        this.buttonFilterIssues = buttonFilterIssues;
        this.buttonFilterJobs = buttonFilterJobs;
        this.buttonRestorePairing = buttonRestorePairing;
        this.buttonSendJob = buttonSendJob;
        this.chipAutomationState = chipAutomationState;
        this.chipMerchantDomain = chipMerchantDomain;
        this.chipPollingState = chipPollingState;
        this.containerEnvironment = containerEnvironment;
        this.editDomain = editDomain;
        this.editPassword = editPassword;
        this.editPollingInterval = editPollingInterval;
        this.historyFilterGroup = historyFilterGroup;
        this.layoutDomain = layoutDomain;
        this.layoutPassword = layoutPassword;
        this.layoutPollingInterval = layoutPollingInterval;
        this.switchAutomation = switchAutomation;
        this.switchEnvironment = switchEnvironment;
        this.textBuildInfo = textBuildInfo;
        this.textCurrentJob = textCurrentJob;
        this.textEnvironmentHint = textEnvironmentHint;
        this.textHistory = textHistory;
        this.textOperationalStatus = textOperationalStatus;
        this.textPollingResult = textPollingResult;
        this.textSavedConfig = textSavedConfig;
        this.textStatus = textStatus;
    }

    /**
     * Satisfies ViewBinding by returning the ScrollView that bind received as root.
     */
    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the layout root gets no LayoutParams from a container; the
     * result suits setContentView, which supplies its own.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent may be null only when attachToParent is false, because the true branch calls
     * parent.addView without a null check.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with false and attaching by hand below keeps attachment separate from
        // inflation, while a non-null parent still supplies LayoutParams for the root.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // Attaching happens before bind, so if bind then throws for a missing view, the inflated
        // tree is already a child of parent.
        if (attachToParent) {
            parent.addView(root);
        }
        // bind receives the layout root itself, not parent, so lookups search only the inflated
        // tree.
        return bind(root);
    }

    /**
     * Looks up each required view under root in a fixed order and returns a binding only if all
     * are found. For example, if the layout lacked textStatus, the thirty lookups before it would
     * succeed and the last check would throw with a message naming textStatus.
     */
    public static ActivityMainBinding bind(View root) {
        // One id variable is reused for every lookup so that each failure path passes missingId
        // the id that was just searched for.
        int id = R.id.buttonActivate;
        // findChildViewById searches the children of root for the id; the assignment to
        // MaterialButton is where a wrongly typed view in the layout would fail with
        // ClassCastException.
        MaterialButton buttonActivate = ViewBindings.findChildViewById(root, id);
        // The return never yields a value because missingId always throws; writing it as a return
        // ends the method here without an extra throw statement.
        if (buttonActivate == null) {
            return missingId(root.getResources(), id);
        }

        // Each block below repeats the same find, null check and throw. The order only decides
        // which view is reported when several are absent, since the first missing one ends the
        // method.
        id = R.id.buttonCheckPolling;
        MaterialButton buttonCheckPolling = ViewBindings.findChildViewById(root, id);
        if (buttonCheckPolling == null) {
            return missingId(root.getResources(), id);
        }

        id = R.id.buttonClear;
        MaterialButton buttonClear = ViewBindings.findChildViewById(root, id);
        if (buttonClear == null) {
            return missingId(root.getResources(), id);
        }

        id = R.id.buttonClearHistory;
        MaterialButton buttonClearHistory = ViewBindings.findChildViewById(root, id);
        if (buttonClearHistory == null) {
            return missingId(root.getResources(), id);
        }

        id = R.id.buttonExportDiagnostics;
        MaterialButton buttonExportDiagnostics = ViewBindings.findChildViewById(root, id);
        if (buttonExportDiagnostics == null) {
            return missingId(root.getResources(), id);
        }

        id = R.id.buttonFilterAll;
        MaterialButton buttonFilterAll = ViewBindings.findChildViewById(root, id);
        if (buttonFilterAll == null) {
            return missingId(root.getResources(), id);
        }

        id = R.id.buttonFilterIssues;
        MaterialButton buttonFilterIssues = ViewBindings.findChildViewById(root, id);
        if (buttonFilterIssues == null) {
            return missingId(root.getResources(), id);
        }

        id = R.id.buttonFilterJobs;
        MaterialButton buttonFilterJobs = ViewBindings.findChildViewById(root, id);
        if (buttonFilterJobs == null) {
            return missingId(root.getResources(), id);
        }

        id = R.id.buttonRestorePairing;
        MaterialButton buttonRestorePairing = ViewBindings.findChildViewById(root, id);
        if (buttonRestorePairing == null) {
            return missingId(root.getResources(), id);
        }

        id = R.id.buttonSendJob;
        MaterialButton buttonSendJob = ViewBindings.findChildViewById(root, id);
        if (buttonSendJob == null) {
            return missingId(root.getResources(), id);
        }

        id = R.id.chipAutomationState;
        Chip chipAutomationState = ViewBindings.findChildViewById(root, id);
        if (chipAutomationState == null) {
            return missingId(root.getResources(), id);
        }

        id = R.id.chipMerchantDomain;
        Chip chipMerchantDomain = ViewBindings.findChildViewById(root, id);
        if (chipMerchantDomain == null) {
            return missingId(root.getResources(), id);
        }

        id = R.id.chipPollingState;
        Chip chipPollingState = ViewBindings.findChildViewById(root, id);
        if (chipPollingState == null) {
            return missingId(root.getResources(), id);
        }

        id = R.id.containerEnvironment;
        LinearLayout containerEnvironment = ViewBindings.findChildViewById(root, id);
        if (containerEnvironment == null) {
            return missingId(root.getResources(), id);
        }

        id = R.id.editDomain;
        TextInputEditText editDomain = ViewBindings.findChildViewById(root, id);
        if (editDomain == null) {
            return missingId(root.getResources(), id);
        }

        id = R.id.editPassword;
        TextInputEditText editPassword = ViewBindings.findChildViewById(root, id);
        if (editPassword == null) {
            return missingId(root.getResources(), id);
        }

        id = R.id.editPollingInterval;
        MaterialAutoCompleteTextView editPollingInterval = ViewBindings.findChildViewById(root, id);
        if (editPollingInterval == null) {
            return missingId(root.getResources(), id);
        }

        id = R.id.historyFilterGroup;
        MaterialButtonToggleGroup historyFilterGroup = ViewBindings.findChildViewById(root, id);
        if (historyFilterGroup == null) {
            return missingId(root.getResources(), id);
        }

        id = R.id.layoutDomain;
        TextInputLayout layoutDomain = ViewBindings.findChildViewById(root, id);
        if (layoutDomain == null) {
            return missingId(root.getResources(), id);
        }

        id = R.id.layoutPassword;
        TextInputLayout layoutPassword = ViewBindings.findChildViewById(root, id);
        if (layoutPassword == null) {
            return missingId(root.getResources(), id);
        }

        id = R.id.layoutPollingInterval;
        TextInputLayout layoutPollingInterval = ViewBindings.findChildViewById(root, id);
        if (layoutPollingInterval == null) {
            return missingId(root.getResources(), id);
        }

        id = R.id.switchAutomation;
        SwitchMaterial switchAutomation = ViewBindings.findChildViewById(root, id);
        if (switchAutomation == null) {
            return missingId(root.getResources(), id);
        }

        id = R.id.switchEnvironment;
        SwitchMaterial switchEnvironment = ViewBindings.findChildViewById(root, id);
        if (switchEnvironment == null) {
            return missingId(root.getResources(), id);
        }

        id = R.id.textBuildInfo;
        TextView textBuildInfo = ViewBindings.findChildViewById(root, id);
        if (textBuildInfo == null) {
            return missingId(root.getResources(), id);
        }

        id = R.id.textCurrentJob;
        TextView textCurrentJob = ViewBindings.findChildViewById(root, id);
        if (textCurrentJob == null) {
            return missingId(root.getResources(), id);
        }

        id = R.id.textEnvironmentHint;
        TextView textEnvironmentHint = ViewBindings.findChildViewById(root, id);
        if (textEnvironmentHint == null) {
            return missingId(root.getResources(), id);
        }

        id = R.id.textHistory;
        TextView textHistory = ViewBindings.findChildViewById(root, id);
        if (textHistory == null) {
            return missingId(root.getResources(), id);
        }

        id = R.id.textOperationalStatus;
        TextView textOperationalStatus = ViewBindings.findChildViewById(root, id);
        if (textOperationalStatus == null) {
            return missingId(root.getResources(), id);
        }

        id = R.id.textPollingResult;
        TextView textPollingResult = ViewBindings.findChildViewById(root, id);
        if (textPollingResult == null) {
            return missingId(root.getResources(), id);
        }

        id = R.id.textSavedConfig;
        TextView textSavedConfig = ViewBindings.findChildViewById(root, id);
        if (textSavedConfig == null) {
            return missingId(root.getResources(), id);
        }

        // Last lookup; only when it passes are all 31 references known to be non-null, which is
        // what the constructor call relies on.
        id = R.id.textStatus;
        TextView textStatus = ViewBindings.findChildViewById(root, id);
        if (textStatus == null) {
            return missingId(root.getResources(), id);
        }

        // The cast assumes the layout's top element is a ScrollView. Any other root type throws
        // ClassCastException here, after all child lookups have already passed.
        return new ActivityMainBinding(
                (ScrollView) root,
                buttonActivate,
                buttonCheckPolling,
                buttonClear,
                buttonClearHistory,
                buttonExportDiagnostics,
                buttonFilterAll,
                buttonFilterIssues,
                buttonFilterJobs,
                buttonRestorePairing,
                buttonSendJob,
                chipAutomationState,
                chipMerchantDomain,
                chipPollingState,
                containerEnvironment,
                editDomain,
                editPassword,
                editPollingInterval,
                historyFilterGroup,
                layoutDomain,
                layoutPassword,
                layoutPollingInterval,
                switchAutomation,
                switchEnvironment,
                textBuildInfo,
                textCurrentJob,
                textEnvironmentHint,
                textHistory,
                textOperationalStatus,
                textPollingResult,
                textSavedConfig,
                textStatus);
    }

    /**
     * Declared to return ActivityMainBinding only so that bind can write return missingId(...),
     * yet it always throws. getResourceName turns the numeric id into the package:type/entry form,
     * so the message reads like it.quavedor.app:id/textStatus instead of a bare hexadecimal
     * number.
     */
    private static ActivityMainBinding missingId(Resources resources, int id) {
        throw new NullPointerException("Missing required view with ID: " + resources.getResourceName(id));
    }
}
