/*
 * Reuses BatteryEditFragment's whole load, save and delete flow, overriding only the table, the
 * layout, the title and the fields shown and checked.
 */
package com.pelvofen.mailapplib.fragment;

import android.net.Uri;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.pelvofen.mailapplib.R;

import app.alerts.transfer.IdIds;
import app.alerts.transfer.StringIds;
import app.alerts.transfer.provider.AlertContract;
import app.common.util.ActivityLauncher;

/**
 * Adds or edits a cellular data alert (a row of DATA_URI) as BatteryEditFragment does a battery
 * alert. triggerType 0 fires when triggerLevel MB are used, 1 when triggerLevel percent of the plan
 * (planSize MB) is used; the count starts again on day resetDay of each month.
 */
public class DataEditFragment extends BatteryEditFragment {

    @Override
    protected Uri uri() {
        return AlertContract.DATA_URI;
    }

    @Override
    protected int layout() {
        return R.layout.fragment_data_edit;
    }

    @Override
    protected int title() {
        return StringIds.edit_data_alert;
    }

    @Override
    protected void bind() {
        // A missing triggerType, or any value other than 0, checks the percent button, so a new
        // alert starts in percent mode.
        Integer type = values.getAsInteger("triggerType");
        ((RadioButton) rootView.findViewById(type != null && type == 0 ? R.id.rbn_mb : R.id.rbn_percent)).setChecked(true);
        ((EditText) rootView.findViewById(IdIds.edt)).setText(values.getAsString("triggerLevel"));
        ((EditText) rootView.findViewById(R.id.edt_plan_size)).setText(values.getAsString("planSize"));
        // A new alert shows 1 as the reset day.
        String resetDay = values.getAsString("resetDay");
        ((EditText) rootView.findViewById(R.id.edt_reset_day)).setText(resetDay != null ? resetDay : "1");
    }

    @Override
    protected boolean collect() {
        int type = ((RadioButton) rootView.findViewById(R.id.rbn_percent)).isChecked() ? 1 : 0;
        int level = number(IdIds.edt);
        int planSize = number(R.id.edt_plan_size);
        int resetDay = number(R.id.edt_reset_day);
        // The reset day is checked first, so when two fields are bad only its message shows.
        if (resetDay < 1 || resetDay > 31) {
            ActivityLauncher.showToast(getActivity(), getString(StringIds.data_reset_day_invalid_input), Toast.LENGTH_SHORT);
            return false;
        }
        // In MB mode any level from 1 up passes and the plan size is optional; in percent mode the
        // level must be 1 to 100 and the plan size at least 1. For example, 80 percent with an
        // empty plan size is rejected.
        if (level < 1 || (type == 1 && (level > 100 || planSize < 1))) {
            ActivityLauncher.showToast(getActivity(), getString(StringIds.invalid_number), Toast.LENGTH_SHORT);
            return false;
        }
        values.put("triggerType", type);
        values.put("triggerLevel", level);
        // An empty or zero plan size is stored as null rather than -1 or 0; for example, 500 MB
        // with no plan gives a planSize of null.
        values.put("planSize", planSize < 1 ? null : planSize);
        values.put("resetDay", resetDay);
        return true;
    }
}
