/*
 * Lets the user pick which area or switch a newly placed widget shows. onCreate decides the widget
 * kind, registers for the matching list broadcast and starts the list service. The receiver then
 * shows the list, a log-in button or an error. pick writes the choice where AreaWidget or
 * SwitchWidget reads it, draws the widget and returns RESULT_OK with the widget id.
 */
package lt.lanlelin.protegus_g4sgr.activities;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import lt.lanlelin.protegus_g4sgr.AppPrefs;
import lt.lanlelin.protegus_g4sgr.AreaWidget;
import lt.lanlelin.protegus_g4sgr.R;
import lt.lanlelin.protegus_g4sgr.SwitchWidget;
import lt.lanlelin.protegus_g4sgr.services.IntentServiceGetAreaList;
import lt.lanlelin.protegus_g4sgr.services.IntentServiceGetSwitchList;

/**
 * Configures a new switch or area widget from the portal's list: the picked item is stored where
 * the widget reads it, and the widget is drawn.
 */
public class WidgetConfigureActivity extends Activity {
    private int widgetId;
    private boolean area;
    private TextView status;

    /**
     * A broadcast with neither a list nor the not-logged-in flag is shown as a list failure.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("list")) {
                showList(intent.getStringExtra("list"));
            } else if (intent.hasExtra("error_not_logged_in")) {
                showLogIn();
            } else {
                status.setText(translation(area ? "mobileapp.errors.areaListFailed" : "mobileapp.errors.switchListFailed"));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Canceled is set first so that leaving before a pick reports the configuration as
        // canceled, and the host then drops the widget.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_widget_configure);
        widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // The widget counts as an area widget only if its id is among AreaWidget's ids. Any other
        // id, including INVALID_APPWIDGET_ID, is treated as a switch widget.
        for (int id : AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, AreaWidget.class))) {
            area |= id == widgetId;
        }

        ((TextView) findViewById(R.id.config_header)).setText(translation(area
                ? "mobileapp.titles.areaWidgetConfigurationHeader" : "mobileapp.titles.switchWidgetConfigurationHeader"));
        status = findViewById(R.id.config_status);
        status.setText(translation(area ? "mobileapp.statuses.loadingAreas" : "mobileapp.statuses.loadingSwitches"));
        // The action filter follows the widget kind, so an area screen never takes a switch list.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter(area ? "lt.protegus_g4sgr.AREA_LIST" : "lt.protegus_g4sgr.SWITCH_LIST"));
        startService(new Intent(this, area ? IntentServiceGetAreaList.class : IntentServiceGetSwitchList.class));
    }

    private static String translation(String key) {
        return AppPrefs.getInstance().getTranslation(key);
    }

    private void showList(String list) {
        final List<JSONObject> items = new ArrayList<>();
        List<String> names = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(list);
            // items and names stay index-aligned, so a tapped row's position picks its JSON
            // object.
            for (int i = 0; i < array.length(); i++) {
                items.add(array.getJSONObject(i));
                names.add(array.getJSONObject(i).getString("name"));
            }
        } catch (JSONException e) {
            status.setText(translation(area ? "mobileapp.errors.areaListFailed" : "mobileapp.errors.switchListFailed"));
            return;
        }
        // An empty array shows the nothing-found message; otherwise the status line is cleared.
        status.setText(items.isEmpty() ? translation(area ? "mobileapp.statuses.noAreasFound" : "mobileapp.statuses.noSwitchesFound") : "");
        ListView listView = findViewById(R.id.config_list);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pick(items.get(position));
            }
        });
    }

    private void pick(JSONObject item) {
        // optInt gives 0 for a missing id, and AreaWidget.updateWidget treats area 0 as
        // unconfigured.
        int itemId = item.optInt("id");
        AppWidgetProvider provider;
        if (area) {
            // This is the mapping key that updateWidget reads: widget 7 picking area 42 stores w7
            // = 42, and saveArea fills area 42's own file.
            getSharedPreferences("lt.lanlelin.protegus_g4sgr.AreaWidget", MODE_PRIVATE).edit().putInt("w" + widgetId, itemId).apply();
            AreaWidget.saveArea(this, itemId, item.optString("name"), item.optString("status"), item.optBoolean("alarmed"),
                    item.optBoolean("bound_to_pgm"), item.optBoolean("pgm_enabled"));
            provider = new AreaWidget();
        } else {
            int type = item.optInt("type");
            // Switch widgets store the item id under "w<id>" and the item's type under "w<id>_t".
            getSharedPreferences("lt.lanlelin.protegus_g4sgr.SwitchWidget", MODE_PRIVATE).edit()
                    .putInt("w" + widgetId, itemId).putInt("w" + widgetId + "_t", type).apply();
            // The item file name depends on the type: item 12 of type 1 uses a name ending
            // ".12.1", other types one ending ".12". Type 1 and other items with the same id
            // therefore keep separate files.
            getSharedPreferences("lt.lanlelin.protegus_g4sgr.SwitchWidget." + itemId + (type == 1 ? ".1" : ""), MODE_PRIVATE).edit()
                    .putString("switch_name", item.optString("name"))
                    .putBoolean("pgm_state", item.optBoolean("on"))
                    .putString("icon_number", item.optString("icon_number"))
                    .putInt("pgm_id", item.optInt("pgm_id"))
                    .apply();
            provider = new SwitchWidget();
        }
        // onUpdate is called here so the widget is drawn from the just-saved data before the
        // activity closes.
        provider.onUpdate(this, AppWidgetManager.getInstance(this), new int[] {widgetId});
        // The result carries the widget id, as the widget host expects from a configuration
        // activity.
        setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        finish();
    }

    private void showLogIn() {
        status.setText(translation("mobileapp.errors.notLoggedIn"));
        Button logIn = findViewById(R.id.config_log_in);
        logIn.setText(translation("mobileapp.buttons.logIn"));
        logIn.setVisibility(View.VISIBLE);
        logIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the main screen on top of this one.
                startActivity(new Intent(WidgetConfigureActivity.this, MainActivity.class));
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Releases the receiver that onCreate registered.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }
}
