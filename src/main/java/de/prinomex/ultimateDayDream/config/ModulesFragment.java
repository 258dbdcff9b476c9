/*
 * Builds the Modules page in code: a scroll view around a vertical list with one inflated row per
 * supported module. Changing a row's enable box removes any permission box earlier added for that
 * row, marks the row in changingRow and hands the box to the module, which stores the state and
 * may call addPermissionCheckbox while the mark is set. Each permission box gets a request code
 * equal to its index in two parallel lists; onRequestPermissionsResult uses that index to uncheck
 * the box and the module's enable box when a permission is refused.
 */
package de.prinomex.ultimateDayDream.config;

import android.support.v4.app.Fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.prinomex.ultimateDayDream.R;
import de.prinomex.ultimateDayDream.modules.Module;

import java.util.ArrayList;
import java.util.List;

/**
 * The Modules page: one row per supported module (DashClock extensions too) with its enable box,
 * its description and its settings button. Modules that need a permission add a box asking for it
 * through {@link #addPermissionCheckbox(String[], CompoundButton)}.
 */
public class ModulesFragment extends Fragment {

    /**
     * The vertical list inside the scroll view; it is made again in every onCreateView, together
     * with its rows.
     */
    private LinearLayout list;

    /**
     * The row whose enable box is being changed, so a permission box the module adds goes below
     * it. Null outside of the change listener.
     */
    private View changingRow;

    /**
     * The module enable box of each permission box, or null; the index is the request code.
     */
    private final List<CompoundButton> permissionButtons = new ArrayList<CompoundButton>();
    /**
     * Parallel to permissionButtons: the box at index i belongs to request code i.
     */
    private final List<CheckBox> permissionBoxes = new ArrayList<CheckBox>();

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        final ScrollView root = new ScrollView(getActivity());
        list = new LinearLayout(getActivity());
        list.setOrientation(LinearLayout.VERTICAL);
        root.addView(list);
        // Emptied with each new view, so request codes start again at 0, and results for codes
        // from an earlier view fall outside the range check below.
        permissionButtons.clear();
        permissionBoxes.clear();

        for (final Module module : Module.getSupportedModules(getActivity())) {
            // Inflated against the list for its layout parameters but not attached, since it is
            // added at the end of the loop.
            final View row = inflater.inflate(R.layout.module_row, list, false);

            final CheckBox enabled = (CheckBox) row.findViewById(R.id.module_enabled);
            enabled.setText(module.getTitle(getActivity()));
            // Checked before the listener is attached, so loading stores nothing.
            enabled.setChecked(module.isEnabled(getActivity()));
            enabled.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                    // A permission box from an earlier change of this row is replaced.
                    final View old = list.findViewWithTag(row);
                    if (old != null) list.removeView(old);
                    changingRow = row;
                    try {
                        // Subclasses may add a permission box during this call; the finally clears
                        // the mark even if the module throws, so later boxes do not land under a
                        // stale row.
                        module.setEnabled(ModulesFragment.this, buttonView);
                    } finally {
                        changingRow = null;
                    }
                }
            });

            final TextView description = (TextView) row.findViewById(R.id.module_description);
            final String text = module.getDescription(getActivity());
            if (text == null) {
                description.setVisibility(View.GONE);
            } else {
                description.setText(text);
            }

            final View settings = row.findViewById(R.id.module_settings);
            // Without a settings component the button is hidden; otherwise the tap launches an
            // explicit intent for that component.
            if (module.settings == null) {
                settings.setVisibility(View.GONE);
            } else {
                settings.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        startActivity(new Intent().setComponent(module.settings));
                    }
                });
            }
            list.addView(row);
        }
        return root;
    }

    /**
     * Adds a "Grant permission" box below the row of the module whose enable box is changing (at
     * the top otherwise). Checking it asks for the permissions; if any is refused, the box is
     * unchecked and so is button, the module's enable box, when one is given.
     */
    public void addPermissionCheckbox(final String[] permissions, final CompoundButton button) {
        // The code is the list size before adding: with two boxes already present, this one gets
        // code 2 and sits at index 2 of both lists.
        final int requestCode = permissionBoxes.size();
        final CheckBox box = new CheckBox(getActivity());
        box.setText(R.string.grant_permission);
        box.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // The result comes back through onRequestPermissionsResult with the same code;
                // unchecking the box asks for nothing.
                if (isChecked) requestPermissions(permissions, requestCode);
            }
        });
        permissionBoxes.add(box);
        permissionButtons.add(button);
        if (changingRow != null) {
            box.setTag(changingRow);
            // Placed right below its module's row; the tag lets a later change of that row remove
            // it again.
            list.addView(box, list.indexOfChild(changingRow) + 1);
        } else {
            // Without a changing row the box goes to the top of the list and gets no tag, so no
            // row change removes it.
            list.addView(box, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Codes outside the two lists do not come from this page's boxes and are ignored.
        if (requestCode < 0 || requestCode >= permissionBoxes.size()) return;
        // No results means the request was cancelled, which grants nothing.
        boolean granted = grantResults.length > 0;
        for (final int result : grantResults) {
            // One refusal is enough: results of {GRANTED, DENIED} leave granted false.
            if (result != PackageManager.PERMISSION_GRANTED) granted = false;
        }
        if (!granted) {
            // Unchecking does not ask again, because the box's listener only acts on a checked
            // state.
            permissionBoxes.get(requestCode).setChecked(false);
            // The enable box's listener stores "_enabled" false.
            final CompoundButton button = permissionButtons.get(requestCode);
            if (button != null) button.setChecked(false);
        }
    }
}
